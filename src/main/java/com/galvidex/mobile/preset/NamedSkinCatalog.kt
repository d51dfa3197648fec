package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Katalog utworzonych przez użytkownika indywidualnych układów skórek.
 *
 * @property items       utworzone układy, każdy z nazwą i identyfikatorem
 * @property activeNamedId `id` wybranego indywidualnego layoutu albo `null`
 */
@Serializable
data class NamedSkinCatalog(
    val items: List<NamedSkinLayout> = emptyList(),
    val activeNamedId: String? = null,
)
