/*
 * Saves an edited phone layout, either into an existing named entry or under a skin id, then
 * appends any staged control bindings that their presets lack. It then reloads the stored layout
 * so view-model state matches what the repository holds, and shows a success toast. When staying
 * in the editor, that layout becomes the new draft and baseline. When exiting, it is put in a
 * commit hold while the screen switches to the controller and the code waits up to 2.5 seconds for
 * the committed layout, after which the hold is released.
 */
package com.galvidex.mobile

import android.app.Application
import android.util.Log

import com.galvidex.mobile.preset.ControlBinding
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.PhoneLayout

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun PingerViewModel.commitLayoutEdit(
    draft: PhoneLayout,
    namedId: String?,
    skinId: String,
    staged: Map<String, List<ControlBinding>>,
    successToastArg: String?,
    successToastRes: Int,
    exitToController: Boolean
) {
    try {
        // The save timestamp is stored as a string of epoch milliseconds.
        var savedLayout = draft.copy(updatedAt = System.currentTimeMillis().toString())
        if (namedId != null) {
            // A named layout must still be listed; otherwise error throws IllegalStateException,
            // which the generic catch below turns into the failure toast.
            val existing = layoutRepository.namedItems().firstOrNull { it.id == namedId }
                ?: error("Layout no longer exists")
            layoutRepository.upsertNamed(existing.copy(layout = savedLayout))
        } else {
            layoutRepository.save(skinId, savedLayout)
        }
        // For each preset, only bindings whose controlId the preset does not already have are
        // appended, so a preset bound to A and B with staged A and C ends up with A, B, C.
        staged.forEach { (presetId, bindings) ->
            val preset = repository.catalogFlow.first().presets.firstOrNull { it.id == presetId }
                ?: error("Preset no longer exists")
            val existingControlIds = preset.bindings.map { it.controlId }.toSet()
            val missing = bindings.filter { it.controlId !in existingControlIds }
            if (missing.isNotEmpty()) {
                repository.upsertPreset(preset.copy(bindings = preset.bindings + missing))
            }
        }
        layoutDraftBindings.clear()
        // The layout is re-read from the repository, falling back to the copy just written if the
        // lookup yields null.
        savedLayout = if (namedId != null) {
            layoutRepository.namedItems().firstOrNull { it.id == namedId }?.layout ?: savedLayout
        } else {
            layoutRepository.load(skinId) ?: savedLayout
        }
        _toast.value = successToastArg
            ?.let { getApplication<Application>().getString(successToastRes, it) }
            ?: getApplication<Application>().getString(successToastRes)
        // Staying in the editor sets draft and baseline to the same layout, so the editor starts
        // from the saved state.
        if (!exitToController) {
            _layoutDraft.value = savedLayout
            _layoutEditBaseline.value = savedLayout
            return
        }
        _layoutCommitHold.value = savedLayout
        _layoutDraft.value = null
        _layoutEditBaseline.value = null
        _screen.value = AppScreen.CONTROLLER
        // Both sets come from the saved layout: its enabled extra-slot controls and all of its
        // enabled controls.
        val previousPhoneExtraControlIds = savedLayout.slots
            .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled }
            .map { it.controlId }
            .toSet()
        val nextPhoneControlIds = savedLayout.slots
            .filter { it.enabled }
            .map { it.controlId }
            .toSet()
        // withTimeoutOrNull returns null on timeout instead of throwing, so the hold below is
        // still cleared.
        withTimeoutOrNull(2_500) {
            awaitCommittedLayout(previousPhoneExtraControlIds, nextPhoneControlIds)
        }
        _layoutCommitHold.value = null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.e("PingerViewModel", "Could not save layout", error)
        _toast.value = "布局保存失败，已保留编辑内容"
    } finally {
        // Runs on success, failure and cancellation, so the in-progress flag never stays set.
        layoutSaveInProgress = false
    }
}
