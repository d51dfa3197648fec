/*
 * Composes the app's root UI from the view model's state flows. Each flow is collected into
 * Compose state, so AppRoot recomposes whenever any of them emits. Activity-result launchers cover
 * file import, system speech and runtime permissions. The landscape controller layer is drawn
 * underneath, and a `when` on `uiState.screen` draws the active screen above it. Export runs
 * through three shared MutableState holders: callbacks fill in the names and set a non-null kind,
 * which opens the dialog. Its confirm button calls onExportClick, which builds the JSON through
 * the view model, shares it and clears the kind.
 */
package com.galvidex.mobile

import android.content.Context
import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.galvidex.mobile.preset.PresetNames
import com.galvidex.mobile.preset.SfxPackCodec
import com.galvidex.mobile.preset.SkinPackCodec
import com.galvidex.mobile.ui.CalcNumpadScreen
import com.galvidex.mobile.ui.ControllerScreen
import com.galvidex.mobile.ui.FullKeyboardScreen
import com.galvidex.mobile.ui.LayoutEditorScreen
import com.galvidex.mobile.ui.MoreSettingsScreen
import com.galvidex.mobile.ui.PortraitImeTrackpadScreen
import com.galvidex.mobile.ui.PresetEditorScreen
import com.galvidex.mobile.ui.TrackpadScreen
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Root composable: collects the view-model state, sets up the activity result launchers
 * and the screen-level callbacks, and shows the screen that matches the current state.
 */
@Composable
internal fun AppRoot(viewModel: PingerViewModel) {
    val model = viewModel
    // Every collectAsState below subscribes for as long as AppRoot stays composed. A read of
    // `.value` during composition makes this function recompose when that flow emits.
    val state = model.uiState.collectAsState()
    val connectGuideSeen = model.connectGuideSeen.collectAsState()
    val hostPickEpoch = model.hostPickEpoch.collectAsState()
    val invertPanelSwipe = model.invertPanelSwipe.collectAsState()
    val editSheetRequest = model.editSheetRequest.collectAsState()
    val statusSheet = model.statusSheetRequest.collectAsState()
    val splashEnabled = model.splashAnimationEnabled.collectAsState()
    val trackpadPrefs = model.trackpadPrefs.collectAsState()
    val hapticIntensity = model.hapticIntensity.collectAsState()
    val sfxEnabled = model.sfxEnabled.collectAsState()
    val sfxVolume = model.sfxVolume.collectAsState()
    val sfxPackId = model.sfxPackId.collectAsState()
    val externalSfxRecords = model.externalSfx.collectAsState()
    val context = LocalContext.current
    // The export dialog state is kept as MutableState objects, not only as delegated vars. The
    // holders themselves are handed to the export helpers and to ExportConfirmButton, which read
    // and write the same values the dialog shows.
    val exportKindState = remember { mutableStateOf<ExportKind?>(null) }
    var exportKind by exportKindState
    val pendingExportLayoutNameState = remember { mutableStateOf("") }
    var pendingExportLayoutName by pendingExportLayoutNameState
    val pendingExportPresetNameState = remember { mutableStateOf("") }
    var pendingExportPresetName by pendingExportPresetNameState

    // Rebuilt only when the external record list changes, with the builtin records first and the
    // external ones after them. For example, two builtins plus one imported pack give three
    // entries in that order.
    val sfxRecords = remember(externalSfxRecords.value) {
        model.builtinSfxRecords() + externalSfxRecords.value
    }

    // The launch happens in the LaunchedEffect further down. The grant result is not acted on
    // here.
    val bluetoothPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    // The result code is not checked, so onDiscoverableResult runs whether the user accepted or
    // backed out of the launched activity.
    val discoverableLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { model.onDiscoverableResult() }

    val launcherDiscoverable = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { model.onDiscoverableResult() }

    // The import flow picks a path from the file's display name. A skin-pack name or a ".zip" name
    // is first tried as a skin pack. A file with neither name, or whose name could not be read,
    // goes straight to the JSON share-pack path.
    val skinPackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The name comes from the first row's DISPLAY_NAME column. A missing column, an empty
        // cursor, a null cursor or any thrown error all give null. A null name fails both name
        // checks below.
        val displayName = try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
            }
        } catch (e: Throwable) {
            null
        }
        // Only the ".zip" check lowercases the name, so "Theme.ZIP" is accepted here.
        // SkinPackCodec applies its own rule to the raw name.
        val acceptByName = SkinPackCodec.isSkinPackFileName(displayName) ||
            (displayName?.lowercase()?.endsWith(".zip") == true)
        if (acceptByName) {
            // A null stream or any exception from opening or importing counts as a failed import,
            // the same as importSkinPack returning false. `use` closes the stream on every path.
            val zipOk = try {
                val input = context.contentResolver.openInputStream(uri)
                if (input == null) false else input.use { model.importSkinPack(it) }
            } catch (e: Throwable) {
                false
            }
            // A file with a skin-pack name stops here even when the import returned false, and
            // a failure toast is shown then. Only a plain ".zip" that failed to import goes on to be
            // parsed as JSON.
            if (zipOk || SkinPackCodec.isSkinPackFileName(displayName)) {
                if (!zipOk) Toast.makeText(context, "导入皮肤失败", Toast.LENGTH_SHORT).show()
                return@rememberLauncherForActivityResult
            }
        }
        // Anything that is not a skin pack is read as a share-pack JSON document
        val json = try {
            // The document is opened a second time because any stream from the skin attempt has
            // already been closed. The whole file is read into memory as UTF-8 text. Failing to
            // open or read it gives null.
            context.contentResolver.openInputStream(uri)?.let { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }
        } catch (e: Throwable) {
            null
        }
        // Only a read failure produces the toast here. Whatever importSharePackJson does with text
        // that is not a valid pack is left to the view model.
        if (json != null) {
            model.importSharePackJson(json)
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.toast_read_file_fail),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // This launcher handles skin packs only and has no JSON fallback. A null uri means the picker
    // was cancelled, and the user gets a cancel toast.
    val importSkinPackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) {
            Toast.makeText(context, "已取消导入皮肤", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        // A null stream is turned into an exception through error(), so its message reaches the
        // toast below just like any other failure thrown by importSkinPack.
        val result = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                model.importSkinPack(input)
            } ?: error("无法读取所选文件")
        }
        // On an exception, the thrown message is shown, or the read-fail string if the message is
        // blank. The result then becomes false, so the short failure toast below also appears and
        // the user sees two toasts in a row.
        val ok = result.getOrElse { err ->
            Toast.makeText(
                context,
                err.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.toast_read_file_fail),
                Toast.LENGTH_LONG,
            ).show()
            false
        }
        // This toast covers both importSkinPack returning false and any caught exception.
        if (!ok) Toast.makeText(context, "导入皮肤失败", Toast.LENGTH_SHORT).show()
    }

    // This launcher follows the same pattern as the skin launcher, but the name check is a hard
    // gate. A name that is neither an sfx-pack name nor ends in ".zip" is rejected with a toast,
    // and so is an unreadable (null) name.
    val importSfxPackLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) {
            Toast.makeText(context, "已取消导入音效", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        val displayName = try {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && idx >= 0) c.getString(idx) else null
            }
        } catch (e: Throwable) {
            null
        }
        // ".zip" is compared case-insensitively. The SfxPackCodec check receives the name
        // unchanged.
        val acceptByName = SfxPackCodec.isSfxPackFileName(displayName) ||
            (displayName?.lowercase()?.endsWith(".zip") == true)
        if (!acceptByName) {
            Toast.makeText(context, "请选择 .pinger-sfx 文件", Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        // This step has the same shape as the skin import: a null stream becomes an error, the
        // thrown message is toasted, and a false result adds the short failure toast.
        val result = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                model.importSfxPack(input)
            } ?: error("无法读取所选文件")
        }
        val ok = result.getOrElse { err ->
            Toast.makeText(
                context,
                err.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.toast_read_file_fail),
                Toast.LENGTH_LONG,
            ).show()
            false
        }
        if (!ok) Toast.makeText(context, "导入音效失败", Toast.LENGTH_SHORT).show()
    }

    // Only a RESULT_OK result with a non-empty EXTRA_RESULTS list yields text, and only the first
    // candidate is used. Cancellation, an empty list or missing data all pass null to
    // onSystemSpeechResult.
    val systemSpeechLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = if (result.resultCode == Activity.RESULT_OK) {
            result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
        } else {
            null
        }
        model.onSystemSpeechResult(text)
    }

    // The Unit key makes this run once each time AppRoot enters composition. On API 31 and newer
    // it asks for the three Bluetooth runtime permissions, and on older releases for fine
    // location. Notifications are added from API 33, and audio recording on every release. The
    // missing list is filtered against the current grants, so nothing is launched when everything
    // is already granted.
    LaunchedEffect(Unit) {
        val perms = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
            perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        perms.add(Manifest.permission.RECORD_AUDIO)
        val missing = perms.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            bluetoothPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    // The effect is keyed on the toast text. A blank value is ignored, and a non-blank one is
    // shown once and then cleared. Clearing resets the key to blank, so the same message posted
    // again later triggers a new toast.
    LaunchedEffect(state.value.toast) {
        if (state.value.toast.isNotBlank()) {
            Toast.makeText(context, state.value.toast, Toast.LENGTH_SHORT).show()
            model.clearToast()
        }
    }

    val configuration = LocalConfiguration.current
    // Both the orientation flag and the raw dimensions are consulted. A square screen (width equal
    // to height) counts as landscape, and isPortrait can also be true at the same time when the
    // orientation flag says portrait.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ||
        configuration.screenWidthDp >= configuration.screenHeightDp
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ||
        configuration.screenHeightDp > configuration.screenWidthDp

    // On these screens the orientation is locked to portrait below, and the controller layer is
    // left out of composition entirely.
    val portraitOnly = remember {
        setOf(AppScreen.CALC_NUMPAD, AppScreen.PORTRAIT_IME_TRACKPAD, AppScreen.PRESET_EDITOR)
    }
    fun AppScreen.isPortraitOnly(): Boolean = this in portraitOnly

    // The console is visible and accepts touches only when the controller screen is active and the
    // device is in landscape.
    val showLandscapeConsole = state.value.screen == AppScreen.CONTROLLER && isLandscape

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // For every other screen the controller stays in composition and is only faded to alpha 0.
        // Its internal state therefore survives trips to the layout editor, keyboard, trackpad and
        // settings, while consoleInteractive is false so the hidden layer is told not to respond.
        if (!state.value.screen.isPortraitOnly()) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = if (showLandscapeConsole) 1f else 0f },
                contentAlignment = Alignment.TopStart,
            ) {
                // Most callbacks are wrapped in `remember` keyed on the objects they capture. This
                // keeps the lambda instances stable across recompositions of this frequently
                // recomposing root.
                ControllerScreen(
                    state = state.value,
                    consoleInteractive = showLandscapeConsole,
                    onRegisterHid = remember(model) { { model.registerHid() } },
                    onOpenSystemBluetooth = remember(model, discoverableLauncher) {
                        { launchBluetoothSettings(discoverableLauncher, model) }
                    },
                    onHidPairingHub = remember(launcherDiscoverable, model) {
                        { onDiscoverableClick(model, launcherDiscoverable) }
                    },
                    onDisconnectHid = remember(model) { { model.disconnect() } },
                    onSwitchDevice = remember(model, discoverableLauncher) {
                        { onSwitchDeviceForPairing(model, discoverableLauncher) }
                    },
                    onSelectHost = remember(model) { { model.connectToHost(it) } },
                    onForgetHost = remember(model) { { model.forgetHost(it) } },
                    onRefreshHosts = remember(model) { { model.refreshBondedHosts() } },
                    onResyncKeyboard = remember(model) { { model.resyncKeyboardChannel() } },
                    onSelectPreset = remember(model) { { model.selectPreset(it) } },
                    onDuplicatePreset = remember(model) { { model.duplicatePreset(it) } },
                    onDeletePreset = remember(model) { { model.deleteUserPreset(it) } },
                    onSetBuiltinPresetHidden = remember(model) { { pid, h -> model.setBuiltinPresetHidden(pid, h) } },
                    onSetShowHiddenItems = remember(model) { { model.setShowHiddenItems(it) } },
                    onSetShowKeyLabels = remember(model) { { model.setShowKeyLabels(it) } },
                    onSetShowKeyIcons = remember(model) { { model.setShowKeyIcons(it) } },
                    onCreatePreset = remember(model) { { model.createPreset() } },
                    onRenamePreset = remember(model) { { pid, n -> model.renamePreset(pid, n) } },
                    onImportSharePack = {
                        skinPackLauncher.launch(
                            arrayOf("application/json", "text/*", "*/*"),
                        )
                    },
                    onExportSharePack = remember(state, context) {
                        {
                            // The helper gets the uiState holder and the same three export holders
                            // the dialog reads, not snapshots of their values.
                            exportShortcuts(
                                context,
                                state,
                                pendingExportLayoutNameState,
                                pendingExportPresetNameState,
                                exportKindState,
                            )
                        }
                    },
                    onPickReconnectHost = remember(model, discoverableLauncher) {
                        { target -> onHostTargetSelected(model, discoverableLauncher, target) }
                    },
                    onSelectSkin = remember(model) { { model.setSkin(it) } },
                    onSelectNamedSkin = remember(model) { { model.setNamedSkin(it) } },
                    onDuplicateNamedSkin = remember(model) { { model.duplicateNamedSkin(it) } },
                    onDeleteNamedSkin = remember(model) { { model.deleteNamedSkin(it) } },
                    onSetBuiltinSkinHidden = remember(model) { { sid, hidden -> model.setBuiltinSkinHidden(sid, hidden) } },
                    onCopyBuiltinSkin = remember(model) { { model.copyBuiltinSkin(it) } },
                    onSelectExternalSkin = remember(model) { { model.setExternalSkin(it) } },
                    onDeleteExternalSkin = remember(model) { { model.deleteExternalSkin(it) } },
                    onImportSkinPack = remember(importSkinPackLauncher) {
                        { importSkinPackLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }
                    },
                    onSelectLocale = remember(model) { { model.setLocale(it) } },
                    onOpenPresetEditor = remember(model) { { model.openPresetEditor() } },
                    onOpenLayoutEditor = remember(model) { { model.openLayoutEditor() } },
                    onOpenFullKeyboard = remember(model) { { model.openFullKeyboard() } },
                    onOpenTrackpad = remember(model) { { model.openTrackpad() } },
                    onOpenPortraitInputTrackpad = remember(model) { { model.openPortraitImeTrackpad() } },
                    onOpenCalcNumpad = remember(model) { { model.openCalcNumpad() } },
                    onToggleGamepadMode = remember(model) { { model.toggleGamepadMode() } },
                    onOpenMoreSettings = remember(model) { { model.openMoreSettings() } },
                    onRequestSharePack = remember(state, context) {
                        {
                            // This helper takes the same arguments as the shortcut export above;
                            // only the helper called differs.
                            exportPack(
                                context,
                                state,
                                pendingExportLayoutNameState,
                                pendingExportPresetNameState,
                                exportKindState,
                            )
                        }
                    },
                    onImportLayout = remember(skinPackLauncher) {
                        { skinPackLauncher.launch(arrayOf("application/json", "text/*", "*/*")) }
                    },
                    onExportLayout = remember(state, context) {
                        {
                            // The layout export helper is passed the same state holders as the
                            // other two export helpers.
                            exportLayout(
                                context,
                                state,
                                pendingExportLayoutNameState,
                                pendingExportPresetNameState,
                                exportKindState,
                            )
                        }
                    },
                    onExportShortcuts = remember(state) {
                        {
                            // The names are filled in before the kind is set, because a non-null
                            // kind is what shows the dialog. Here the skin name is cleared and the
                            // preset name comes from the active preset, or is empty when there is
                            // none.
                            pendingExportLayoutName = ""
                            pendingExportPresetName = state.value.activePreset?.name.orEmpty()
                            exportKind = ExportKind.SHORTCUTS
                        }
                    },
                    onImeVoiceDraftChange = remember(model) { { model.setImeVoiceDraft(it) } },
                    onDismissImeVoice = remember(model) { { model.dismissImeVoice() } },
                    onSubmitImeVoiceSend = remember(model) { { model.submitImeVoice() } },
                    onButtonDown = remember(model) { { model.buttonDown(it) } },
                    onButtonUp = remember(model) { { model.buttonUp(it) } },
                    onKnobDelta = remember(model) { { id, d -> model.knobDelta(id, d) } },
                    onKnobButton = remember(model) { { model.knobClick(it) } },
                    onStickMove = remember(model) { { id, x, y -> model.stickMove(id, x, y) } },
                    onMicDown = remember(model) { { model.startMic() } },
                    onMicUp = remember(model) { { model.stopMic() } },
                    onStartSystemSpeech = remember(context, systemSpeechLauncher) {
                        { startVoiceRecognition(context, systemSpeechLauncher) }
                    },
                    onSetSettingsTransportMode = remember(model) { { model.setTransportMode(it) } },
                    onSetConsoleHostIp = remember(model) { { model.setConsoleHostIp(it) } },
                    onSetConsoleHostPort = remember(model) { { model.setConsoleHostPort(it) } },
                    onConnectSettingsSync = remember(model) { { model.connectSettingsSync() } },
                    onDisconnectSettingsSync = remember(model) { { model.disconnectSettingsSync() } },
                    onApplyWifiConnectUri = remember(model) { { model.applyWifiConnectUri(it) } },
                    connectGuideSeen = connectGuideSeen.value,
                    reconnectHostPickEpoch = hostPickEpoch.value,
                    invertPanelSwipe = invertPanelSwipe.value,
                    editSheetRequestTick = editSheetRequest.value,
                    statusSheetRequestTick = statusSheet.value,
                    onMarkConnectGuideSeen = remember(model) { { model.markConnectGuideSeen() } },
                )
            }
        }

        // Dark placeholder while the controller screen is not in landscape
        if (state.value.screen == AppScreen.CONTROLLER && !isLandscape) {
            // This box is drawn above the faded controller layer whenever the controller screen is
            // shown outside landscape.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF121110)),
            )
        }

        // Each branch draws on top of the controller layer. CONTROLLER adds nothing because that
        // layer is already its content.
        when (state.value.screen) {
            AppScreen.CONTROLLER -> {}
            AppScreen.PRESET_EDITOR -> {
                // Same portrait lock and release as the calculator numpad.
                val act = context as? Activity
                // The Unit key locks portrait once on entering this branch. onDispose runs when
                // the screen changes, and it hands orientation back to the system.
                DisposableEffect(Unit) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    onDispose {
                        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
                // `openController` is passed as a method reference. It is the only way back from
                // this editor other than what the screen does internally.
                PresetEditorScreen(
                    state = state.value,
                    onBack = model::openController,
                    onUpdateBinding = remember(model) { { controlId, action, actionNegative, actionClick -> model.updateBinding(controlId, action, actionNegative, actionClick) } },
                    onRenameBindingLabel = remember(model) { { controlId, label, negative -> model.renameBindingLabel(controlId, label, negative) } },
                    onAssignMacro = remember(model) { { sid, mid -> model.assignMacro(sid, mid) } },
                    onSaveMacro = remember(model) { { d -> model.upsertMacro(d) } },
                    onDeleteMacro = remember(model) { { macroId -> model.deleteMacro(macroId) } },
                    onSaveCombo = remember(model) { { mod, controlId, a, s -> model.upsertCombo(mod, controlId, a, s) } },
                    onDeleteCombo = remember(model) { { mod, controlId -> model.removeCombo(mod, controlId) } },
                    onRestoreBuiltins = remember(model) { { model.resetActivePresetToBuiltin() } },
                    onRenamePreset = remember(model) { { n -> model.saveActivePresetName(n) } },
                    onImportSharePack = {
                        skinPackLauncher.launch(arrayOf("application/json", "text/*", "*/*"))
                    },
                    onExportSharePack = remember(state) {
                        {
                            // This prefill is the same as the controller's shortcut export: no
                            // skin name, the active preset's name or empty, and then the SHORTCUTS
                            // kind to open the dialog.
                            pendingExportLayoutName = ""
                            pendingExportPresetName = state.value.activePreset?.name.orEmpty()
                            exportKind = ExportKind.SHORTCUTS
                        }
                    },
                )
            }
            AppScreen.LAYOUT_EDITOR -> {
                // No onBack is passed, so this editor is left through onDiscard or onCommit.
                LayoutEditorScreen(
                    state = state.value,
                    onDiscard = remember(model) { { model.discardLayoutEdit() } },
                    onCommit = remember(model) { { model.commitLayoutEdit() } },
                    onNudge = remember(model) { { id, dx, dy, dc, dr -> model.nudgeLayoutSlot(id, dx, dy, dc, dr) } },
                    onNudgeLayer = remember(model) { { id, dz -> model.nudgeLayoutSlotLayer(id, dz) } },
                    onUpdateKnobTravel = remember(model) { { id, t, i -> model.updateLayoutSlotKnobSettings(id, t, i) } },
                    onUpdateSlotHaptic = remember(model) { { id, sh -> model.updateLayoutSlotHaptic(id, sh) } },
                    onUpdateSlotSymbol = remember(model) { { id, s -> model.updateLayoutSlotSymbol(id, s) } },
                    onRemoveSlot = remember(model) { { id -> model.removeLayoutSlot(id) } },
                    onAddKey = remember(model) { { c -> model.addLayoutKey(c) } },
                    onResetFactory = remember(model) { { model.resetLayout() } },
                )
            }
            AppScreen.FULL_KEYBOARD -> {
                // The full keyboard and the calculator numpad share the same key-down, key-up and
                // release-all view-model calls.
                FullKeyboardScreen(
                    state = state.value,
                    onBack = model::openController,
                    onKeyDown = remember(model) { { c -> model.fullKeyDown(c) } },
                    onKeyUp = remember(model) { { c -> model.fullKeyUp(c) } },
                    onReleaseAll = remember(model) { { model.releaseAllKeys() } },
                )
            }
            // The portrait lock is requested here, but the configuration may still report
            // landscape until the rotation lands.
            AppScreen.CALC_NUMPAD -> {
                val act = context as? Activity
                DisposableEffect(Unit) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    onDispose {
                        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
                // While isPortrait is false, a dark box is drawn instead of the numpad. The numpad
                // therefore only appears once the new configuration arrives.
                if (!isPortrait) {
                    Box(Modifier.fillMaxSize().background(Color(0xFF121110)))
                } else {
                    CalcNumpadScreen(
                        state = state.value,
                        onBack = model::openController,
                        onKeyDown = remember(model) { { c -> model.fullKeyDown(c) } },
                        onKeyUp = remember(model) { { c -> model.fullKeyUp(c) } },
                        onReleaseAll = remember(model) { { model.releaseAllKeys() } },
                    )
                }
            }
            AppScreen.TRACKPAD -> {
                // mouseChannelLabel() is called on each recomposition of this branch, so the label
                // follows whatever the view model reports at that time.
                TrackpadScreen(
                    state = state.value,
                    prefs = trackpadPrefs.value,
                    onBack = model::openController,
                    onMove = remember(model) { { dx, dy -> model.mouseMove(dx, dy) } },
                    onButton = remember(model) { { b, down -> model.mouseButton(b, down) } },
                    onScroll = remember(model) { { a -> model.mouseWheel(a) } },
                    onShortcut = remember(model) { { mods, keys -> model.trackpadShortcut(mods, keys) } },
                    onTrackpadSensitivity = remember(model) { { t -> model.setTrackpadSensitivity(t) } },
                    onTrackpadNaturalScroll = remember(model) { { n -> model.setTrackpadNaturalScroll(n) } },
                    onTrackpadGestureProfile = remember(model) { { p -> model.setTrackpadGestureProfile(p) } },
                    onTickHaptic = {
                        model.hapticHelper.tickTap()
                    },
                    mouseChannelLabel = model.mouseChannelLabel(),
                )
            }
            // This branch uses the same portrait lock, placeholder and release pattern as the
            // calculator numpad.
            AppScreen.PORTRAIT_IME_TRACKPAD -> {
                val act = context as? Activity
                DisposableEffect(Unit) {
                    act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    onDispose {
                        act?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    }
                }
                if (!isPortrait) {
                    Box(Modifier.fillMaxSize().background(Color(0xFF121110)))
                } else {
                    PortraitImeTrackpadScreen(
                        state = state.value,
                        prefs = trackpadPrefs.value,
                        onBack = model::openController,
                        onMove = remember(model) { { dx, dy -> model.mouseMove(dx, dy) } },
                        onButton = remember(model) { { b, down -> model.mouseButton(b, down) } },
                        onScroll = remember(model) { { a -> model.mouseWheel(a) } },
                        mouseChannelLabel = model.mouseChannelLabel(),
                        onInjectImeDelta = remember(model) { { d -> model.injectTextDelta(d) } },
                        onPortraitHostKey = remember(model) { { c -> model.portraitHostKey(c) } },
                        onTickHaptic = {
                            model.hapticHelper.tickTap()
                        },
                        onSendPortraitImeLocal = remember(model) { { model.portraitImeSendLocal() } },
                    )
                }
            }
            AppScreen.MORE_SETTINGS -> {
                // The settings screen reads the haptic, sfx, swipe, splash and trackpad values
                // from the flows collected at the top. Each change goes back through a view-model
                // setter, which then emits the new value.
                MoreSettingsScreen(
                    intensity = hapticIntensity.value,
                    vibrationSupported = model.hapticHelper.hasVibrator(),
                    onPickIntensity = remember(model) { { model.setHapticIntensity(it) } },
                    onTestHaptic = remember(model) { { model.testHaptic() } },
                    sfxEnabled = sfxEnabled.value,
                    sfxVolume = sfxVolume.value,
                    sfxPackId = sfxPackId.value,
                    sfxRecords = sfxRecords,
                    onSfxEnabledChange = remember(model) { { model.setSfxEnabled(it) } },
                    onSfxVolume = remember(model) { { model.setSfxVolume(it) } },
                    onSfxPackId = remember(model) { { model.setSfxPackId(it) } },
                    onImportSfxPack = remember(importSfxPackLauncher) {
                        { importSfxPackLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }
                    },
                    onDeleteSfx = remember(model) { { model.deleteSfxPack(it) } },
                    onTestSfxTap = remember(model) { { model.testSfxTap() } },
                    onTestSfxTick = remember(model) { { model.testSfxTick() } },
                    invertPanelSwipe = invertPanelSwipe.value,
                    onInvertPanelSwipe = remember(model) { { model.setInvertPanelSwipe(it) } },
                    splashEnabled = splashEnabled.value,
                    onSplashEnabled = remember(model) { { model.setSplashAnimationEnabled(it) } },
                    trackpadPrefs = trackpadPrefs.value,
                    onTrackpadSensitivity = remember(model) { { model.setTrackpadSensitivity(it) } },
                    onTrackpadNaturalScroll = remember(model) { { model.setTrackpadNaturalScroll(it) } },
                    onTrackpadGestureProfile = remember(model) { { model.setTrackpadGestureProfile(it) } },
                    onBack = model::openController,
                )
            }
        }
    }
    // The delegated var is copied into a local so the non-null check smart-casts for the dialog
    // body and the confirm button.
    val kind = exportKind
    if (kind != null) {
        // Dismissing by tapping outside, by back, or with the cancel button only clears the kind.
        // The typed names stay in their holders until the next export prefills them.
        AlertDialog(
            onDismissRequest = { exportKind = null },
            confirmButton = {
                ExportConfirmButton(
                    kind,
                    model,
                    context,
                    pendingExportLayoutNameState,
                    pendingExportPresetNameState,
                    exportKindState,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        exportKind = null
                    },
                ) {
                    Text("取消")
                }
            },
            title = { Text("导出") },
            text = {
                Column {
                    // The fields shown depend on the kind. PACK shows both fields, LAYOUT only the
                    // skin name, and SHORTCUTS only the preset name. These are the same pairings
                    // onExportClick uses to decide what goes into the JSON.
                    if (kind == ExportKind.PACK || kind == ExportKind.LAYOUT) {
                        OutlinedTextField(
                            value = pendingExportLayoutName,
                            onValueChange = { pendingExportLayoutName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("皮肤名称") },
                            singleLine = true,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    if (kind == ExportKind.PACK || kind == ExportKind.SHORTCUTS) {
                        // Every keystroke passes through PresetNames.clamp before being stored, so
                        // the field can never hold more than clamp allows. The supporting text
                        // tells the user that long names are cut.
                        OutlinedTextField(
                            value = pendingExportPresetName,
                            onValueChange = { pendingExportPresetName = PresetNames.clamp(it) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("预设名称") },
                            supportingText = { Text("名称过长将被截断") },
                            singleLine = true,
                        )
                    }
                }
            },
        )
    }
}

/** Confirm button of the export dialog: shares the selected export and clears the pending export kind. */
@Composable
private fun ExportConfirmButton(
    kind: ExportKind,
    viewModel: PingerViewModel,
    context: Context,
    exportSkinName: MutableState<String>,
    exportPresetName: MutableState<String>,
    exportKind: MutableState<ExportKind?>,
) {
    // The lambda is remembered on kind, view model and context. The MutableState holders are the
    // same remembered objects for the whole life of AppRoot, so reading `.value` at click time
    // still gets the text typed most recently.
    val onClick = remember(kind, viewModel, context) {
        { onExportClick(kind, viewModel, context, exportSkinName, exportPresetName, exportKind) }
    }
    TextButton(onClick = onClick) { Text(stringResource(R.string.action_export)) }
}

/**
 * The kind decides what is exported. PACK includes both parts, LAYOUT only the layout and
 * SHORTCUTS only the preset. For example, SHORTCUTS gives includeLayout=false and
 * includePreset=true, passes a null skin name and the typed preset name, and shares
 * "pinger-keys.pinger.json".
 */
private fun onExportClick(
    kind: ExportKind,
    vm: PingerViewModel,
    context: Context,
    exportSkinName: MutableState<String>,
    exportPresetName: MutableState<String>,
    exportKind: MutableState<ExportKind?>,
) {
    val includeLayout = kind == ExportKind.PACK || kind == ExportKind.LAYOUT
    val includePreset = kind == ExportKind.PACK || kind == ExportKind.SHORTCUTS
    val skinName = exportSkinName.value
    val presetName = exportPresetName.value
    // A name for an excluded part is passed as null, not as whatever text is left in its holder
    // from an earlier export.
    val json =
        vm.exportSharePackJson(
            includeLayout,
            includePreset,
            if (includeLayout) skinName else null,
            if (includePreset) presetName else null,
        )
    // The file name and the share title both come from exhaustive `when` blocks over the three
    // kinds, so adding a new kind forces both to be updated.
    sharePack(
        context,
        json,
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
    // The kind is cleared only after sharePack returns, and that closes the dialog in AppRoot.
    exportKind.value = null
}
