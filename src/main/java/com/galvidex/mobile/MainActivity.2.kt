package com.galvidex.mobile

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import com.galvidex.mobile.preset.ExternalSfxRecord
import com.galvidex.mobile.preset.HapticIntensity
import com.galvidex.mobile.preset.HostTarget
import com.galvidex.mobile.preset.TrackpadPrefs
import java.io.File
import java.util.Locale

private fun readExportKind(state: State<ExportKind>): ExportKind = state.value

private fun readExportFileName(state: State<String>): String = state.value

private fun readExportSubject(state: State<String>): String = state.value

private fun onDiscoverableClick(model: PingerViewModel, launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    // The settings screen opens only when the model invokes this callback.
    model.prepareDiscoverable { launchDiscoverable(launcher, model) }
}

private fun launchDiscoverable(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    model: PingerViewModel,
) {
    launcher.launch(model.discoverableIntent())
}

private fun launchBluetoothSettings(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>, model: PingerViewModel) {
    launcher.launch(model.bluetoothSettingsIntent())
}

private fun onSwitchDeviceForPairing(model: PingerViewModel, launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    // Launching is left to the model's callback, after it has switched the device.
    model.switchDeviceForPairing { launchDiscoverableForPairing(launcher, model) }
}

private fun launchDiscoverableForPairing(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>, model: PingerViewModel) {
    launcher.launch(model.discoverableIntent())
}

private fun exportShortcuts(context: Context, uiState: State<UiState>,
                            exportFileName: MutableState<String>,
                            exportSubject: MutableState<String>,
                            exportKind: MutableState<ExportKind>) {
    // With no active preset, nothing is exported and the export state is left unchanged.
    if (readUiState(uiState).activePreset == null) {
        Toast.makeText(context, context.getString(R.string.toast_no_preset_export), Toast.LENGTH_SHORT).show()
        return
    }
    // Shortcut exports always start with an empty file name; the subject is the preset name.
    setExportFileName(exportFileName, "")
    setExportSubject(exportSubject, readUiState(uiState).activePreset?.name ?: "")
    setExportKind(exportKind, ExportKind.SHORTCUTS)
}

private fun onHostTargetSelected(
    model: PingerViewModel,
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    target: HostTarget,
) {
    // The discoverable request starts only from the callback, once the model has applied the
    // target.
    model.setHostTarget(target) {
        launchDiscoverableAfterHostTarget(launcher, model)
    }
}

private fun launchDiscoverableAfterHostTarget(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    model: PingerViewModel,
) {
    launcher.launch(model.discoverableIntent())
}

private fun exportPack(context: Context, uiState: State<UiState>,
                       exportFileName: MutableState<String>,
                       exportSubject: MutableState<String>,
                       exportKind: MutableState<ExportKind>) {
    // When no named skin matches the active id, the file name falls back to the current skin's
    // title.
    val named =
        readUiState(uiState).namedSkins.firstOrNull { it.id == readUiState(uiState).activeNamedSkinId }
    setExportFileName(
        exportFileName,
        named?.name ?: readUiState(uiState).skin.title(context.resources),
    )
    // An empty subject is used when no preset is active.
    setExportSubject(exportSubject, readUiState(uiState).activePreset?.name ?: "")
    setExportKind(exportKind, ExportKind.PACK)
}

private fun exportLayout(context: Context, uiState: State<UiState>,
                         exportFileName: MutableState<String>,
                         exportSubject: MutableState<String>,
                         exportKind: MutableState<ExportKind>) {
    val named =
        readUiState(uiState).namedSkins.firstOrNull { it.id == readUiState(uiState).activeNamedSkinId }
    setExportFileName(
        exportFileName,
        named?.name ?: readUiState(uiState).skin.title(context.resources),
    )
    // Layout exports always carry an empty subject, whatever the active preset.
    setExportSubject(exportSubject, "")
    setExportKind(exportKind, ExportKind.LAYOUT)
}

private fun BoxScope.startVoiceRecognition(
    context: Context,
    speechLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Recognition language is fixed to Simplified Chinese, whatever the device locale.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_prompt))
        // Only the single best transcription is asked for.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }
    // With no speech recognizer installed, launch throws; the user gets a toast instead of a
    // crash.
    runCatching { speechLauncher.launch(intent) }.onFailure {
        Toast.makeText(context, context.getString(R.string.speech_unavailable), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Writes the JSON to cacheDir/share and offers it through a chooser; any failure on the way, from
 * the write to starting the chooser, ends in a short toast instead of an exception.
 */
fun sharePack(context: Context, json: String, fileName: String, subject: String) {
    runCatching {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // A repeated file name overwrites the earlier file in the same folder.
        val file = File(dir, fileName)
        file.writeText(json)
        // The authority must match the FileProvider declared for this package, and the share
        // folder must be one of its exposed paths, or this call throws and the toast shows.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // The receiving app can only open the content URI because of this read grant.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.toast_export_chooser, subject)))
    }.onFailure {
        Toast.makeText(
            context,
            context.getString(R.string.toast_export_fail, it.message.orEmpty()),
            Toast.LENGTH_SHORT,
        ).show()
    }
}

private fun readUiState(state: State<UiState>): UiState = state.value

private fun readFlagHelp(state: State<Boolean>): Boolean = state.value

private fun readPageIndex(state: State<Int>): Int = state.value

private fun readFlagAdvanced(state: State<Boolean>): Boolean = state.value

private fun readRetryCount(state: State<Int>): Int = state.value

private fun readSelectedIndex(state: State<Int>): Int = state.value

private fun readHapticsEnabled(state: State<Boolean>): Boolean = state.value

private fun readTrackpadPrefs(state: State<TrackpadPrefs>): TrackpadPrefs = state.value

private fun readHapticIntensity(state: State<HapticIntensity>): HapticIntensity = state.value

private fun readSfxEnabled(state: State<Boolean>): Boolean = state.value

private fun readVolume(state: State<Float>): Float = state.value

private fun readStatusText(state: State<String>): String = state.value

private fun readExternalSfx(state: State<List<ExternalSfxRecord>>): List<ExternalSfxRecord> = state.value

private fun setExportKind(state: MutableState<ExportKind>, value: ExportKind) { state.value = value }

private fun setExportFileName(state: MutableState<String>, value: String) { state.value = value }

private fun setExportSubject(state: MutableState<String>, value: String) { state.value = value }
