/*
 * Runs one speech-recognition session at a time on the platform SpeechRecognizer and publishes its
 * progress as an immutable SpeechUiState through a StateFlow. start tears down any earlier
 * session, picks a service (the best-ranked installed RecognitionService, else the platform
 * default), installs a listener and begins listening. Listener callbacks replace the state and
 * pass a non-blank final result to the caller's callback. The recognizer and the callback are
 * shared fields that destroyRecognizer clears together after a result, an error, a cancel or
 * destroy.
 */
package com.galvidex.mobile.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * Wraps a [SpeechRecognizer] and exposes its progress as [state].
 */
class SpeechSession(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Each update replaces the whole state, so fields not passed fall back to their defaults. Only
     * clearError copies the previous value.
     */
    private val _state = MutableStateFlow(SpeechUiState())
    val state: StateFlow<SpeechUiState> = _state.asStateFlow()

    private var recognizer: SpeechRecognizer? = null
    private var onFinal: ((String) -> Unit)? = null

    /**
     * True when the platform reports a recognizer **or** at least one
     * [RecognitionService] is installed.
     */
    fun available(): Boolean =
        SpeechRecognizer.isRecognitionAvailable(appContext) || resolveService() != null

    /**
     * Starts listening; [onFinalResult] receives the final result when it is not blank.
     */
    fun start(onFinalResult: (String) -> Unit) {
        // Must come before onFinal is assigned, because cancelling destroys the previous
        // recognizer and nulls onFinal, which would wipe a callback set first.
        stop(cancel = true)
        onFinal = onFinalResult

        val fromDiscovery = resolveService()
        val hasDiscovery = SpeechRecognizer.isRecognitionAvailable(appContext) || fromDiscovery != null
        if (!hasDiscovery) {
            _state.value = SpeechUiState(
                listening = false,
                error = "本机没有可用的语音识别服务（可安装讯飞/系统语音或 Google）",
            )
            return
        }

        recognizer = try {
            // A discovered service is bound by explicit component. Otherwise the platform's
            // default recognizer is used, which the availability check above already confirmed.
            if (fromDiscovery != null) {
                SpeechRecognizer.createSpeechRecognizer(appContext, fromDiscovery)
            } else {
                SpeechRecognizer.createSpeechRecognizer(appContext)
            }
        } catch (t: Throwable) {
            _state.value = SpeechUiState(
                listening = false,
                error = "无法启动语音识别：${t.message}",
            )
            return
        }

        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                _state.value = SpeechUiState(listening = true, partial = "")
            }

            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}

            // Destroying here leaves recognizer null, so the next start builds a fresh instance
            // rather than reusing a failed one.
            override fun onError(error: Int) {
                _state.value = SpeechUiState(listening = false, error = speechErrorMessage(error))
                destroyRecognizer()
            }

            // The final text is kept in partial with listening off. Because destroyRecognizer
            // nulls onFinal right after, the callback fires at most once per session.
            override fun onResults(results: Bundle?) {
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                val text = matches?.firstOrNull().orEmpty()
                _state.value = SpeechUiState(listening = false, partial = text)
                if (text.isNotBlank()) onFinal?.invoke(text)
                destroyRecognizer()
            }

            override fun onPartialResults(partialResults: Bundle?) {
                // A blank partial result is ignored, so the last non-blank partial text stays
                // visible.
                val t = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    .orEmpty()
                if (t.isNotBlank()) _state.value = SpeechUiState(listening = true, partial = t)
            }

            override fun onEvent(eventType: Int, params: Bundle?) {}
        })

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Both the language tag and the preference extra request Simplified Chinese.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.SIMPLIFIED_CHINESE.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, appContext.packageName)
        }

        // Listening is shown before startListening returns. onReadyForSpeech later replaces this
        // state with an empty partial.
        _state.value = SpeechUiState(listening = true)
        try {
            recognizer?.startListening(intent)
        } catch (t: Throwable) {
            _state.value = SpeechUiState(listening = false, error = "启动聆听失败：${t.message}")
            destroyRecognizer()
        }
    }

    /** Stops capture. If [cancel], cancels without waiting for results (e.g. on [destroy]). */
    fun stop(cancel: Boolean = false) {
        // With no active recognizer this is a no-op, so it is also harmless when start has never
        // run.
        val rec = recognizer ?: return
        try {
            // stopListening keeps the recognizer alive so onResults or onError can still arrive
            // and destroy it. cancel delivers nothing, so it is destroyed on the next line.
            if (cancel) rec.cancel() else rec.stopListening()
        } catch (_: Throwable) {
            // ignore
        }
        if (cancel) destroyRecognizer()
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun destroy() {
        stop(cancel = true)
        // Still needed when recognizer is already null, because it clears an onFinal left set by a
        // start that returned before creating a recognizer.
        destroyRecognizer()
    }

    private fun destroyRecognizer() {
        try {
            recognizer?.destroy()
        } catch (_: Throwable) {
            // ignore
        }
        recognizer = null
        onFinal = null
    }

    private fun resolveService(): ComponentName? {
        val pm = appContext.packageManager
        val intent = Intent(RecognitionService.SERVICE_INTERFACE)
        val candidates = runCatching {
            pm.queryIntentServices(intent, PackageManager.MATCH_ALL)
        }.getOrDefault(emptyList())
        // A failed or empty query yields null, so callers fall back to the platform default.
        if (candidates.isEmpty()) return null
        // Lower value = preferred recognizer vendor.
        fun priority(info: ResolveInfo): Int {
            val pkg = info.serviceInfo.packageName.lowercase()
            // For example, "com.example.speech" ranks 1 and "com.example.voice" ranks 4, so the
            // first is chosen.
            return when {
                "google" in pkg -> 0
                "iflytek" in pkg || "vflynote" in pkg || "speech" in pkg -> 1
                "baidu" in pkg || "sogou" in pkg || "huawei" in pkg -> 2
                "xiaomi" in pkg || "miui" in pkg || "oppo" in pkg || "vivo" in pkg -> 3
                else -> 4
            }
        }
        // sortedBy is stable, so services with equal priority keep the order returned by the
        // query.
        val best = candidates.sortedBy(::priority).first().serviceInfo
        return ComponentName(best.packageName, best.name)
    }

    private fun speechErrorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "麦克风录音失败"
        SpeechRecognizer.ERROR_CLIENT -> "语音识别客户端错误"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "请授予麦克风权限"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音识别需要网络"
        SpeechRecognizer.ERROR_NO_MATCH -> "没有听清，请再说一次"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到说话"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别正忙，稍后再试"
        SpeechRecognizer.ERROR_SERVER -> "语音识别服务异常"
        else -> "识别失败 ($error)"
    }
}
