/*
 * Stores a named skin layout and a haptic intensity, then reads each back through a new repository
 * on the same context to show it persisted. The layout test deletes its entry afterwards, and the
 * haptic test ends by writing MEDIUM.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoriesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun namedLayoutIsSavedAndSelected() = runBlocking {
        val repo = LayoutRepository(context)
        // Only TOP's left edge changes, to 3, which lets the reread tell the stored layout from
        // the default one.
        val moved = DefaultLayout.phone().let { l -> l.copy(slots = l.slots.map { if (it.controlId == ControlId.TOP) it.copy(l = 3f) else it }) }
        val name = repo.uniqueNamedName("Desk")
        // activate = true makes this the active named layout.
        repo.upsertNamed(NamedSkinLayout(id = "named-desk", name = name, baseSkin = "CLAY", layout = moved), activate = true)

        val catalog = LayoutRepository(context).namedCatalogFlow.first()
        assertEquals("named-desk", catalog.activeNamedId)
        assertEquals(3f, catalog.items.single { it.id == "named-desk" }.layout.slots.first { it.controlId == ControlId.TOP }.l)
        repo.deleteNamed("named-desk")
        // Deleting the active named layout leaves no active id.
        assertEquals(null, LayoutRepository(context).namedCatalogFlow.first().activeNamedId)
    }

    @Test
    fun hapticIntensityIsStoredAndReadBack() = runBlocking {
        HapticRepository(context).setIntensity(HapticIntensity.STRONG)
        assertEquals(HapticIntensity.STRONG, HapticRepository(context).intensityFlow.first())
        HapticRepository(context).setIntensity(HapticIntensity.MEDIUM)
    }
}
