/*
 * Tests SpecHtmlPad, a controller pad drawn in a WebView, in landscape under Robolectric. The
 * first test checks that the pad loads its skin's stage page from assets. It then feeds the pad
 * the page-finished callback by hand and finds, in the recorded scripts, a layout script naming
 * each placed slot. Finally it presses and releases the TOP slot and checks that this reaches the
 * view model as a held modifier and back. The second test reads every stage page directly and
 * matches its title attributes against SpecLayoutGroups.controlByTitle and the skin's enabled
 * slots.
 */
package com.galvidex.mobile.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinCatalog
import com.galvidex.mobile.ui.theme.SkinLayouts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The shadows entry makes Robolectric back every WebView with RecordingWebView, which
 * Shadow.extract later returns.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+land", shadows = [SpecHtmlPadTest.RecordingWebView::class])
class SpecHtmlPadTest {
    /** Keeps every script given to the page (Robolectric's WebView keeps only the last one). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Scripts are kept in call order, so last { } finds the most recent match.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Passing the call on keeps the base shadow's own behaviour for anything that reads it
            // afterwards.
            super.evaluateJavascript(script, callback)
        }
    }

    /**
     * Order 0 applies HostActivityRule before the compose rule at order 1 starts its
     * ComponentActivity.
     */
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val viewModels = ViewModels()

    /**
     * Depth-first search from v: returns v when it is a WebView, otherwise the first WebView found
     * among the children in index order, or null when there is none.
     */
    private fun webViewIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    @Test
    fun stagePadLoadsItsPageLaysOutEverySlotAndSendsTaps() {
        val vm = viewModels.make()
        val geo = PadGeometry()
        // Records callbacks in order, so the final assertion also catches a repeated or reversed
        // down/up.
        val calls = mutableListOf<String>()
        compose.setContent {
            val state by vm.uiState.collectAsState()
            // The skin comes from the same state that builds the expected page URL below.
            CompositionLocalProvider(LocalSkin provides SkinCatalog.of(state.skin)) {
                geo.Measure {
                    SpecHtmlPad(
                        state = state,
                        onButtonDown = { calls += "down $it"; vm.buttonDown(it) },
                        onButtonUp = { calls += "up $it"; vm.buttonUp(it) },
                    )
                }
            }
        }
        compose.waitUntil(5_000) { vm.uiState.value.activePreset != null }
        compose.waitForIdle()
        val state = vm.uiState.value
        val web = webViewIn(compose.activity.window.decorView)!!
        assertEquals("file:///android_asset/spec/stages/${state.skin.code}.html", shadowOf(web).lastLoadedUrl)

        // Robolectric loads no page: hand the stage the page-finished callback itself
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        compose.waitForIdle()
        // The layout script is only evaluated after onPageFinished, so this looks among the
        // scripts recorded since then.
        val layoutJs = Shadow.extract<RecordingWebView>(web).scripts.last { "var layouts=[" in it }
        val stock = SkinLayouts.of(state.skin).slots.map { it.controlId }
        // A slot is expected in the script only when it is enabled, has a width above zero and
        // belongs to the skin's stock layout.
        val placed = state.layout.slots.filter { it.enabled && it.w > 0f && it.controlId in stock }
        // Guards against the per-slot check passing on an almost empty list.
        assertTrue(placed.size > 5)
        // The control name doubles as the failure message, pointing at the missing slot.
        placed.forEach { assertTrue(it.controlId.name, "{id:'${it.controlId.name}'," in layoutJs) }

        // geo.centre turns the TOP slot into a screen point, taken from the first value of the
        // pair.
        val (at, _) = geo.centre(state.layout.slots.first { it.controlId == ControlId.TOP }, compose.density)
        compose.onRoot().performTouchInput { down(at) }
        compose.waitForIdle()
        // While TOP is held it is expected to show as heldModifier, and to clear back to null
        // after the release.
        compose.waitUntil(5_000) { vm.uiState.value.heldModifier == ControlId.TOP }
        compose.onRoot().performTouchInput { up() }
        compose.waitForIdle()
        compose.waitUntil(5_000) { vm.uiState.value.heldModifier == null }
        assertEquals(listOf("down TOP", "up TOP"), calls)
    }

    @Test
    fun everyStagePageHasATitledElementForEachControlOfItsSkinAndNoStrayTitles() {
        val assets = ApplicationProvider.getApplicationContext<android.content.Context>().assets
        // Skins with no spec stage have no page to check.
        for (skin in ControllerSkin.entries.filter { it.hasSpecStage() }) {
            val page = assets.open("spec/stages/${skin.code}.html").bufferedReader().use { it.readText() }
            // Each page must mark a stage element and carry no script tag.
            assertTrue(skin.name, "class=\"stage\"" in page && "<script" !in page)
            // Collects every title attribute value in the page, in document order.
            val titles = Regex("title=\"([^\"]+)\"").findAll(page).map { it.groupValues[1] }.toList()
            // a titled element the group table does not know is hidden by the layout pass
            assertEquals(skin.name, emptyList<String>(), titles.filter { it !in SpecLayoutGroups.controlByTitle })
            val drawn = titles.mapNotNull { SpecLayoutGroups.controlByTitle[it] }.toSet()
            // Every enabled control of the skin's stock layout must be drawn by at least one
            // titled element; extra titles are already ruled out above.
            val wanted = SkinLayouts.of(skin).slots.filter { it.enabled }.map { it.controlId }
            assertEquals(skin.name, emptyList<ControlId>(), wanted.filter { it !in drawn })
        }
    }
}
