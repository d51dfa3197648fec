/*
 * Composes BrandPad with a real PingerViewModel in landscape and drives it with touch input at
 * positions computed from the layout, checking the callbacks it fires and the view model state
 * they cause. PadGeometry measures the pad box and its pad-safe insets during composition, and
 * centre later turns a slot's percentage rectangle into root pixels, so setContent and waitForIdle
 * must come before any centre call. Each callback is logged into calls or sticks before being
 * forwarded to the view model, so a test checks both the order of events and their effect. The
 * last test composes AppleKey, AppleWheel and AppleStrip directly.
 */
package com.galvidex.mobile.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.galvidex.mobile.ui.components.AppleKey
import com.galvidex.mobile.ui.components.AppleStrip
import com.galvidex.mobile.ui.components.AppleWheel
import androidx.compose.ui.unit.DpSize
import androidx.test.core.app.ApplicationProvider
import com.galvidex.mobile.PingerViewModel
import com.galvidex.mobile.ViewModels
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.PhoneLayout
import com.galvidex.mobile.ui.insets.PadSafeInsets
import com.galvidex.mobile.ui.insets.rememberPadSafeInsets
import com.galvidex.mobile.ui.theme.ControllerSkin
import com.galvidex.mobile.ui.theme.GamepadLayouts
import com.galvidex.mobile.ui.theme.LocalSkin
import com.galvidex.mobile.ui.theme.SkinCatalog
import com.galvidex.mobile.ui.theme.SkinLayouts
import com.galvidex.mobile.ui.theme.computeBrandFrame
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Lets the compose rule start a bare ComponentActivity: the app's manifest does not declare one. */
class HostActivityRule : ExternalResource() {
    /**
     * Runs at rule order 0, before the compose rule at order 1 starts its activity, so the package
     * manager already knows ComponentActivity.
     */
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}

/** Where the pads put things: the pad box, its pad-safe insets and the brand frame fitted inside them. */
internal class PadGeometry(var box: DpSize = DpSize.Zero, var insets: PadSafeInsets? = null) {
    /** Centre of [slot] and half its width, in root px. */
    fun centre(slot: LayoutSlot, density: Density): Pair<Offset, Float> = with(density) {
        // insets is only set once Measure has composed; calling centre before that fails here.
        val ins = insets!!
        // The brand frame is fitted to the box minus the insets on each side.
        val frame = computeBrandFrame(box.width - ins.left - ins.right, box.height - ins.top - ins.bottom)
        // Slot fields are percentages of the frame: with a 600 dp wide frame, l = 10 and w = 20
        // put the centre 600 × 0.2 = 120 dp past the frame's left offset.
        val x = ins.left + frame.offsetX + frame.size.width * ((slot.l + slot.w / 2) / 100f)
        val y = ins.top + frame.offsetY + frame.size.height * ((slot.t + slot.h / 2) / 100f)
        // The half width is frame width × w / 200, which gives 60 dp for that slot, converted to
        // px like the centre.
        Offset(x.toPx(), y.toPx()) to (frame.size.width * (slot.w / 200f)).toPx()
    }

    @Composable
    fun Measure(content: @Composable () -> Unit) = BoxWithConstraints(Modifier.fillMaxSize()) {
        box = DpSize(maxWidth, maxHeight)
        insets = rememberPadSafeInsets()
        content()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+land")
class BrandPadTest {
    @get:Rule(order = 0)
    val hostActivity = HostActivityRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val viewModels = ViewModels()

    /**
     * The view model comes from the ViewModels rule, whose after step cancels its scope.
     */
    private val vm = viewModels.make()
    private val geo = PadGeometry()
    /**
     * Callbacks logged as strings such as "down TOP" or "knob KNOB 1", in the order they fire.
     */
    private val calls = mutableListOf<String>()
    /**
     * Every stick report in order, including the recentring report sent on release.
     */
    private val sticks = mutableListOf<Triple<ControlId, Float, Float>>()

    /** The widget pad as the controller shows it: the view model's state, one skin, one layout. */
    private fun showPad(skin: ControllerSkin, layout: PhoneLayout): List<LayoutSlot> {
        // The layout under test replaces the view model's own layout in the state, while the skin
        // comes from LocalSkin.
        compose.setContent {
            val state by vm.uiState.collectAsState()
            CompositionLocalProvider(LocalSkin provides SkinCatalog.of(skin)) {
                geo.Measure {
                    BrandPad(
                        state = state.copy(layout = layout),
                        onButtonDown = { calls += "down $it"; vm.buttonDown(it) },
                        onButtonUp = { calls += "up $it"; vm.buttonUp(it) },
                        onKnobDelta = { id, d -> calls += "knob $id $d"; vm.knobDelta(id, d) },
                        onKnobClick = { vm.knobClick(it) },
                        onStick = { id, x, y -> sticks += Triple(id, x, y); vm.stickMove(id, x, y) },
                    )
                }
            }
        }
        // Lets composition and Measure run, so geo holds the box and the insets before the caller
        // asks for a centre.
        compose.waitForIdle()
        return layout.slots
    }

    @Test
    fun tapOnAKeyPressesThenReleasesItsControl() {
        val top = showPad(ControllerSkin.VIBE, SkinLayouts.of(ControllerSkin.VIBE)).first { it.controlId == ControlId.TOP }
        val (at, _) = geo.centre(top, compose.density)
        // Only a down is sent at first, so the finger stays on the key while the held state is
        // checked.
        compose.onRoot().performTouchInput { down(at) }
        compose.waitForIdle()
        // TOP is a hold modifier: the view model holds it while the finger is down
        compose.waitUntil(5_000) { vm.uiState.value.heldModifier == ControlId.TOP }
        compose.onRoot().performTouchInput { up() }
        compose.waitForIdle()
        compose.waitUntil(5_000) { vm.uiState.value.heldModifier == null }
        // Exactly one press and one release reached the callbacks.
        assertEquals(listOf("down TOP", "up TOP"), calls)
    }

    @Test
    fun turningAKnobClockwiseSendsUpTicksAndBackSendsDownTicks() {
        val knob = showPad(ControllerSkin.VIBE, SkinLayouts.of(ControllerSkin.VIBE)).first { it.controlId == ControlId.KNOB }
        val (c, r) = geo.centre(knob, compose.density)
        fun arc(from: Double, to: Double) = compose.onRoot().performTouchInput {
            // Points on a circle at 80% of the knob's half width around its centre; screen y grows
            // downward, so angle -π/2 is the top.
            fun at(a: Double) = c + Offset((0.8f * r * cos(a)).toFloat(), (0.8f * r * sin(a)).toFloat())
            down(at(from))
            // Twelve equal steps along the arc; a quarter turn gives π/24 per step.
            for (i in 1..12) moveTo(at(from + (to - from) * i / 12))
            up()
        }
        arc(-PI / 2, 0.0) // top to right: clockwise on screen
        compose.waitForIdle()
        // Every logged call must be a knob call for KNOB; the third word is the tick delta.
        val up = calls.map { it.split(' ') }.onEach { assertEquals("knob KNOB", "${it[0]} ${it[1]}") }.map { it[2].toInt() }
        assertTrue(up.toString(), up.isNotEmpty() && up.all { it > 0 })
        calls.clear()
        // The same quarter arc traced back, from right to top.
        arc(0.0, -PI / 2)
        compose.waitForIdle()
        val down = calls.map { it.split(' ')[2].toInt() }
        assertTrue(down.toString(), down.isNotEmpty() && down.all { it < 0 })
    }

    @Test
    fun stickReportsItsAxesAndRecentresOnRelease() {
        // The gamepad layout's KNOB slot, which this test drives as a stick under the CLAY skin.
        val stick = showPad(ControllerSkin.CLAY, GamepadLayouts.dualSense()).first { it.controlId == ControlId.KNOB }
        val (c, r) = geo.centre(stick, compose.density)
        compose.onRoot().performTouchInput {
            down(c)
            // Drags straight right in eight steps, ending one half width from the centre.
            for (i in 1..8) moveTo(c + Offset(r * i / 8f, 0f))
            up()
        }
        compose.waitForIdle()
        // The last report is the recentring one, so the report before it is the final drag
        // position: x near full deflection, y near zero.
        val (id, x, y) = sticks.dropLast(1).last()
        assertEquals(ControlId.KNOB, id)
        assertTrue("x=$x y=$y", x > 0.8f && kotlin.math.abs(y) < 0.2f)
        // Releasing sends (0, 0) for the same control.
        assertEquals(Triple(ControlId.KNOB, 0f, 0f), sticks.last())
    }

    @Test
    fun keysAndDialsCallTheCallbacksOfTheLatestComposition() {
        // round is snapshot state, so changing it recomposes the content and every control
        // receives new lambdas capturing the new value.
        var round by mutableIntStateOf(0)
        compose.setContent {
            val r = round
            Column {
                AppleKey("K", Modifier.size(80.dp).testTag("key"), onDown = { calls += "down $r" }, onUp = { calls += "up $r" })
                AppleWheel("W", Modifier.size(160.dp).testTag("wheel"), onDelta = { calls += "wheel $r" }, onClick = { calls += "click $r" })
                AppleStrip("S", Modifier.size(56.dp, 200.dp).testTag("strip"), onDelta = { calls += "strip $r" })
            }
        }
        // Each control is used once, then again after a recomposition hands it new callbacks.
        for (now in 0..1) {
            round = now
            // Clearing each round leaves only the calls made with round = 1.
            calls.clear()
            compose.waitForIdle()
            compose.onNodeWithTag("key").performTouchInput { click() }
            compose.onNodeWithTag("wheel").performTouchInput {
                // A click on the wheel, then a quarter turn at 40% of its width from the centre.
                click()
                fun at(a: Double) = center + Offset((0.4f * width * cos(a)).toFloat(), (0.4f * width * sin(a)).toFloat())
                down(at(-PI / 2))
                for (i in 1..12) moveTo(at(-PI / 2 + PI / 2 * i / 12))
                up()
            }
            compose.onNodeWithTag("strip").performTouchInput { swipeUp() }
            compose.waitForIdle()
        }
        // Any call labelled 0 here would mean a control kept a callback from the first
        // composition.
        assertEquals(setOf("down 1", "up 1", "click 1", "wheel 1", "strip 1"), calls.toSet())
    }
}
