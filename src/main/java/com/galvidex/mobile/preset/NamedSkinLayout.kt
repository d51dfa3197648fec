package com.galvidex.mobile.preset

import kotlinx.serialization.Serializable

/**
 * Jedno indywidualne dopasowanie skórki z własną nazwą.
 *
 * @property id        identyfikator layoutu
 * @property name      wyświetlana nazwa layoutu
 * @property baseSkin  nazwa bazowej skórki, z której wywodzi się layout
 * @property layout    geometria `PhoneLayout` tego layoutu
 */
@Serializable
data class NamedSkinLayout(
    val id: String,
    val name: String,
    val baseSkin: String,
    val layout: PhoneLayout,
)
