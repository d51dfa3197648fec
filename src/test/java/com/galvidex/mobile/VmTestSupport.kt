package com.galvidex.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancel
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Makes a test's view models and, after it, cancels their scope as a cleared owner would and runs what
 * that posts. DataStore runs an edit's block on the caller's dispatcher while it holds the store's lock;
 * a block left queued on the main looper, which Robolectric empties between tests, would hold that lock
 * for the rest of the run.
 */
class ViewModels : ExternalResource() {
    private val made = mutableListOf<PingerViewModel>()
    fun make(): PingerViewModel = PingerViewModel(ApplicationProvider.getApplicationContext()).also { made += it }
    override fun after() {
        made.forEach { it.viewModelScope.cancel() }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper (viewModelScope) until [done] holds, for up to [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 5_000, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(15)
    }
}

/**
 * The root of the dialog shown last. A Compose dialog holding a text field never lets Compose's test
 * sync go idle under Robolectric, so tests reach its nodes through its own window.
 */
fun dialogRoot(): ViewRootForTest {
    fun owner(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { owner(g.getChildAt(it)) } }
    return owner(ShadowDialog.getLatestDialog().window!!.decorView)!!
}

private fun ViewRootForTest.find(match: (SemanticsNode) -> Boolean): SemanticsNode {
    fun walk(node: SemanticsNode): SemanticsNode? = if (match(node)) node else node.children.firstNotNullOfOrNull(::walk)
    return walk(semanticsOwner.unmergedRootSemanticsNode)!!
}

/** Clicks the clickable node showing [label] (or whose child shows it) in [root]. */
fun ViewRootForTest.clickText(label: String) {
    val node = find { n -> n.config.getOrNull(SemanticsActions.OnClick) != null &&
        (listOf(n) + n.children).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true } }
    view.post { node.config[SemanticsActions.OnClick].action!!.invoke() }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Replaces the text of the first text field in [root]. */
fun ViewRootForTest.setText(value: String) {
    val node = find { it.config.getOrNull(SemanticsActions.SetText) != null }
    view.post { node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)) }
    shadowOf(Looper.getMainLooper()).idle()
}
