/*
 * Holds the system splash and optionally plays a Compose brand splash on top, then composes
 * AppRoot under the resolved skin, haptics and sound providers. A chain of remembered flags drives
 * the handoff. onReady from the brand splash releases the system splash and marks the handoff. Two
 * frames later the app content is composed. The pad's boot callback and a 700 ms minimum then
 * decide when the splash is told it has resolved. A process-wide flag records that the brand
 * splash has finished, which changes the path taken on later recreations.
 */
package com.galvidex.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.galvidex.mobile.haptics.LocalPingerHaptic
import com.galvidex.mobile.preset.OnboardingRepository
import com.galvidex.mobile.sfx.LocalPingerSfx
import com.galvidex.mobile.skin.toSkinTokens
import com.galvidex.mobile.ui.LocalOnPadBootReady
import com.galvidex.mobile.ui.splash.PingerSplash
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.PingerTheme
import com.galvidex.mobile.ui.theme.SkinCatalog
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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

/**
 * Main entry point of the application.
 * Handles the system and brand splash handoff and renders the main AppRoot component.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Obtained through viewModels() so it outlives configuration changes; it supplies the UI
     * state, the haptic helper and the key sound player that are handed down through composition
     * locals.
     */
    private val viewModel: PingerViewModel by viewModels()

    // Receiver for the debug regression actions; it takes no action.
    private val debugRegressionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keep the system splash visible until the Compose splash has taken over
        // (or the brand splash is skipped).
        var composeSplashReady = false
        // Installed before super.onCreate, as the splash screen API requires. The keep condition
        // reads the captured local composeSplashReady on each check, so the system splash stays up
        // until a Compose callback sets it to true.
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { !composeSplashReady }
        // Removing the view at once replaces the system exit animation, so the Compose splash
        // shows without a transition.
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            splashScreenView.remove()
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // Immersive mode: hide the system bars, show them transiently on swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        setContent {
            PingerTheme {
                var skipBrandSplash by remember { mutableStateOf(false) }
                // On the first launch in this process both gates start open, so the brand splash
                // composes immediately. After it has played, both start closed and wait for the
                // effect below to read the stored setting.
                var splashGateReady by remember { mutableStateOf(!splashPlayedThisProcess) }
                var showSplash by remember { mutableStateOf(!splashPlayedThisProcess) }
                var splashResolved by remember { mutableStateOf(false) }
                var frame0Ready by remember { mutableStateOf(false) }
                // Never reassigned in this code, so the splash always receives the connected
                // state.
                var controllerConnected by remember { mutableStateOf(true) }
                var padReady by remember { mutableStateOf(false) }
                var minBrandElapsed by remember { mutableStateOf(false) }
                var systemHandoffDone by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    // Only when the brand splash has already played does this read the stored
                    // splash-animation setting, using the flow's first value. With the setting
                    // off, every flag is set at once. The system splash then lifts, the app
                    // composes after the frame wait, and the splash counts as resolved without the
                    // brand splash showing.
                    if (!splashPlayedThisProcess) return@LaunchedEffect
                    val onboardingRepository = OnboardingRepository(applicationContext)
                    val splashAnimationEnabled = onboardingRepository.splashAnimationEnabled.first()
                    skipBrandSplash = !splashAnimationEnabled
                    splashGateReady = true
                    if (skipBrandSplash) {
                        composeSplashReady = true
                        systemHandoffDone = true
                        showSplash = false
                        splashResolved = true
                        minBrandElapsed = true
                    } else {
                        showSplash = true
                    }
                }
                // Minimum time the brand splash stays up.
                LaunchedEffect(splashGateReady, skipBrandSplash) {
                    // Keyed on both flags so it restarts once the gate opens. It is skipped when
                    // the brand splash is skipped, because that path has already set
                    // minBrandElapsed.
                    if (!splashGateReady || skipBrandSplash) return@LaunchedEffect
                    delay(700L)
                    minBrandElapsed = true
                }
                // Wait two frames after the handoff before composing the app content.
                LaunchedEffect(systemHandoffDone) {
                    if (!systemHandoffDone) return@LaunchedEffect
                    // Waiting for two frame callbacks lets the brand splash render before AppRoot
                    // joins the composition underneath it.
                    withFrameNanos { }
                    withFrameNanos { }
                    frame0Ready = true
                }
                // Resolution needs both conditions. For example, if the pad reports ready 300 ms
                // after the minimum timer starts, the splash resolves at 700 ms. If the pad
                // reports at 1200 ms, the splash resolves then.
                LaunchedEffect(minBrandElapsed, padReady) {
                    if (minBrandElapsed && padReady && !splashResolved) {
                        splashResolved = true
                    }
                }
                // Fallback in case the pad never reports that it has booted.
                LaunchedEffect(systemHandoffDone) {
                    if (!systemHandoffDone) return@LaunchedEffect
                    // The fallback is counted from the handoff, not from the gate. With no boot
                    // report, padReady becomes true 2500 ms after onReady, and resolution follows
                    // at once because the 700 ms minimum, started no later than the handoff, has
                    // already passed.
                    delay(2500L)
                    if (!padReady) {
                        padReady = true
                    }
                }
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The splash sits at zIndex 20 above AppRoot, which composes underneath once
                    // frame0Ready is set. Both stay in the tree until onSplashComplete hides the
                    // splash and records it as played for the process.
                    if (showSplash && splashGateReady) {
                        PingerSplash(
                            playbackArmed = true,
                            resolved = splashResolved,
                            connectingText = stringResource(R.string.splash_status_connecting),
                            connectedText = stringResource(R.string.splash_status_connected),
                            onConnected = {
                                if (!composeSplashReady) {
                                    // The guard limits the handoff to the first call. Setting
                                    // systemHandoffDone starts both the two-frame wait and the
                                    // 2500 ms fallback.
                                    composeSplashReady = true
                                    systemHandoffDone = true
                                }
                            },
                            onComplete = {
                                splashPlayedThisProcess = true
                                showSplash = false
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(20f),
                        )
                    }
                    if (frame0Ready) {
                        // Use the external skin's panel tokens when one is loaded,
                        // otherwise the user's saved skin from the catalog.
                        val uiState by viewModel.uiState.collectAsState()
                        // When an external skin carries panel tokens, they are converted with the
                        // saved skin passed alongside. With no external skin, or one without panel
                        // tokens, the catalog entry for uiState.skin is used.
                        val resolvedSkin = uiState.externalSkin?.panelTokens
                            ?.let { it.toSkinTokens(uiState.skin) }
                            ?: SkinCatalog.of(uiState.skin)
                        CompositionLocalProvider(
                            LocalSkin provides resolvedSkin,
                            LocalPingerHaptic provides viewModel.hapticHelper,
                            LocalPingerSfx provides viewModel.keySoundPlayer,
                            LocalOnPadBootReady provides {
                                // The pad calls this once it has booted. The guard leaves padReady
                                // alone if the fallback timer set it first, and setting it lets
                                // the resolution effect complete the splash.
                                if (!padReady) {
                                    padReady = true
                                }
                            },
                        ) {
                            AppRoot(viewModel = viewModel)
                        }
                    }
                }
            }
        }
    }

    // ── Activity lifecycle ────────────────────────────────────────────────────
    // Keeps the screen on while the activity is in the foreground.

    override fun onResume() {
        super.onResume()
        // Added on every resume and cleared in onPause before super, so the screen is free to
        // sleep whenever the activity is not in the foreground.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        const val ACTION_DEBUG_OPEN_CONTROLLER = "com.galvidex.mobile.debug.OPEN_CONTROLLER"
        const val ACTION_DEBUG_OPEN_STATUS = "com.galvidex.mobile.debug.OPEN_STATUS"
        const val ACTION_DEBUG_OPEN_LAYOUT = "com.galvidex.mobile.debug.OPEN_LAYOUT"
        const val ACTION_DEBUG_OPEN_EDIT = "com.galvidex.mobile.debug.OPEN_EDIT"
        const val ACTION_DEBUG_SET_CAPTIONS = "com.galvidex.mobile.debug.SET_CAPTIONS"

        // Set once the brand splash has played; lives as long as the process.
        @Volatile
        var splashPlayedThisProcess = false
    }
}

private fun readExportKind(state: State<ExportKind>): ExportKind = state.value

private fun readExportFileName(state: State<String>): String = state.value

private fun readExportSubject(state: State<String>): String = state.value

internal fun onDiscoverableClick(model: PingerViewModel, launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    // The settings screen opens only when the model invokes this callback.
    model.prepareDiscoverable { launchDiscoverable(launcher, model) }
}

private fun launchDiscoverable(
    launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    model: PingerViewModel,
) {
    launcher.launch(model.discoverableIntent())
}

internal fun launchBluetoothSettings(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>, model: PingerViewModel) {
    launcher.launch(model.bluetoothSettingsIntent())
}

internal fun onSwitchDeviceForPairing(model: PingerViewModel, launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>) {
    // Launching is left to the model's callback, after it has switched the device.
    model.switchDeviceForPairing { launchDiscoverableForPairing(launcher, model) }
}

private fun launchDiscoverableForPairing(launcher: androidx.activity.compose.ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>, model: PingerViewModel) {
    launcher.launch(model.discoverableIntent())
}

internal fun exportShortcuts(context: Context, uiState: State<UiState>,
                            exportFileName: MutableState<String>,
                            exportSubject: MutableState<String>,
                            exportKind: MutableState<ExportKind?>) {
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

internal fun onHostTargetSelected(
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

internal fun exportPack(context: Context, uiState: State<UiState>,
                       exportFileName: MutableState<String>,
                       exportSubject: MutableState<String>,
                       exportKind: MutableState<ExportKind?>) {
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

internal fun exportLayout(context: Context, uiState: State<UiState>,
                         exportFileName: MutableState<String>,
                         exportSubject: MutableState<String>,
                         exportKind: MutableState<ExportKind?>) {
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

internal fun BoxScope.startVoiceRecognition(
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

private fun setExportKind(state: MutableState<ExportKind?>, value: ExportKind) { state.value = value }

private fun setExportFileName(state: MutableState<String>, value: String) { state.value = value }

private fun setExportSubject(state: MutableState<String>, value: String) { state.value = value }
