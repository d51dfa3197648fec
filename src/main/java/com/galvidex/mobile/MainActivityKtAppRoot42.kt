/*
 * Draws the export dialog's confirm button and caches its click handler. On click, the handler
 * gets JSON from the view model and passes it to sharePack with a file name and title chosen by
 * export kind. The skin and preset names are read from their state holders at click time, not at
 * composition, so the cached handler exports the current names.
 */
package com.galvidex.mobile

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Confirm button of the export dialog: shares the selected export and clears the pending export kind.
internal class MainActivityKtAppRoot42(
    val kind: ExportKind,
    val viewModel: PingerViewModel,
    val context: Context,
    val exportSkinName: MutableState<String>,
    val exportPresetName: MutableState<String>,
    val exportKind: MutableState<ExportKind?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the caller reports no changed inputs and the composer is skipping, the previous
        // output is reused and nothing below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1020455329, changed, -1, "com.galvidex.mobile.AppRoot.<anonymous>.<anonymous> (MainActivity.kt:805)")
        }
        composer.startReplaceGroup(-590295638)
        // The handler is rebuilt only when kind, view model or context changes, or on first
        // composition when the slot still holds Composer.Empty.
        val invalid =
            composer.changed(kind) or
                composer.changedInstance(viewModel) or
                composer.changedInstance(context)
        var onClick: Any? = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = {
                onExportClick(kind, viewModel, context, exportSkinName, exportPresetName, exportKind)
            }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        TextButton(
            onClick as () -> Unit,
            null,
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$MainActivityKt`.`lambda-1`,
            composer,
            805306368,
            510,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    private fun onExportClick(
        kind: ExportKind,
        vm: PingerViewModel,
        context: Context,
        exportSkinName: MutableState<String>,
        exportPresetName: MutableState<String>,
        exportKind: MutableState<ExportKind?>,
    ) {
        // PACK sets both flags and passes both names; LAYOUT sets only z, so the preset name goes
        // as null; SHORTCUTS sets only z2, so the skin name goes as null.
        val z = kind == ExportKind.PACK || kind == ExportKind.LAYOUT
        val z2 = kind == ExportKind.PACK || kind == ExportKind.SHORTCUTS
        val skinName = exportSkinName.value
        val presetName = exportPresetName.value
        val str =
            vm.exportSharePackJson(
                z,
                z2,
                if (z) skinName else null,
                if (z2) presetName else null,
            )
        sharePack(
            context,
            str,
            when (kind) {
                ExportKind.PACK ->
                    "pinger-pack.pinger.json"

                ExportKind.LAYOUT ->
                    "pinger-layout.pinger.json"

                ExportKind.SHORTCUTS ->
                    "pinger-keys.pinger.json"
            },
            when (kind) {
                ExportKind.PACK ->
                    "Pinger pack"

                ExportKind.LAYOUT ->
                    "Pinger layout"

                ExportKind.SHORTCUTS ->
                    "Pinger shortcuts"
            },
        )
        // This runs only after sharePack returns, so if the export or the share throws, the
        // pending kind stays set.
        exportKind.value = null
    }
}
