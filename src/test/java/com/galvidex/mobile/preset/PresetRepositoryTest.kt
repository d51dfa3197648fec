/*
 * Exercises PresetRepository's user-preset lifecycle, its two import rules and its action lookup.
 * Writes go through one repository while many reads go through a new PresetRepository on the same
 * context, so each check sees what was stored rather than what one instance holds in memory. The
 * built-in preset the first test hides is made visible again before the test ends.
 */
package com.galvidex.mobile.preset

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun userPresetIsCreatedRenamedAndDeletedWhileBuiltinsStay() = runBlocking {
        val repo = PresetRepository(context)
        val created = repo.createPreset("Test set")
        assertTrue(repo.renamePreset(created.id, "My shortcuts"))

        val reread = PresetRepository(context).catalogFlow.first()
        // Creating a preset also makes it the active one.
        assertEquals(created.id, reread.activePresetId)
        assertEquals("My shortcuts", reread.presets.single { it.id == created.id }.name)

        repo.setPresetHidden(created.id, true)
        repo.setPresetHidden("ps-win", true)
        // Both presets were hidden, yet only the built-in id appears in the stored hidden set.
        assertEquals(setOf("ps-win"), PresetRepository(context).hiddenPresetIdsFlow.first())
        // Unhides the built-in so later tests see it visible.
        repo.setPresetHidden("ps-win", false)

        assertFalse("built-ins are never deleted", repo.deletePreset("ps-win"))
        assertTrue(repo.deletePreset(created.id))
        val after = PresetRepository(context).catalogFlow.first()
        assertTrue(after.presets.none { it.id == created.id })
        assertTrue(after.presets.map { it.id }.containsAll(BuiltinPresets.all().map { it.id }))
        // Deleting the active preset moves the active id to another preset.
        assertTrue(after.activePresetId != created.id)
    }

    @Test
    fun importKeepsTheLocalPresetSharingItsIdAndNumbersALongNameCopy() = runBlocking {
        val repo = PresetRepository(context)
        val local = repo.createPreset("Local set")
        val incoming = local.copy(name = "x".repeat(60))
        // The incoming preset shares the local one's id but has a 60-character name; it is
        // imported twice by name.
        repo.importPresetMergingByName(incoming)
        repo.importPresetMergingByName(incoming)
        val names = repo.catalogFlow.first().presets.map { it.name }
        // The local preset keeps its name, and the second import merged into the first instead of
        // adding another preset with that name.
        assertTrue(local.name in names)
        assertEquals(1, names.count { it == incoming.name })

        // Detached from runBlocking so a name search that never ends fails on the timeout.
        val copy = CoroutineScope(Dispatchers.Default).async { repo.importPresetAsUniqueCopy(incoming) }
        // That name is taken, so the copy gets the suffix " 2"; the 60 x's are cut to 58 so that
        // with the suffix the name is again 60 characters.
        assertEquals("x".repeat(58) + " 2", withTimeout(10_000) { copy.await() }.name)
    }

    @Test
    fun heldModifierComboWinsAndRotaryDirectionPicksTheNegativeAction() {
        val repo = PresetRepository(context)
        val preset = BuiltinPresets.photoshopWindows()
        val combo = preset.combos.first { it.modifier == ControlId.SIDE }
        // While SIDE is held, the combo's action wins over the control's own binding.
        assertEquals(combo.action, repo.resolveAction(preset, combo.controlId, heldModifier = ControlId.SIDE))
        val knob = preset.bindings.first { it.controlId == ControlId.KNOB }
        assertEquals(knob.action, repo.resolveAction(preset, ControlId.KNOB, 1))
        // A positive rotary delta resolves to action, a negative one to actionNegative.
        assertEquals(knob.actionNegative, repo.resolveAction(preset, ControlId.KNOB, -1))
    }
}
