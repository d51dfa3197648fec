package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.skin.SkinFx
import kotlin.math.abs

/**
 * Drives press, sprite and scroll-texture effects on the Spec HTML DOM through a [WebView].
 */
class SpecHtmlMotionBridge {
    @Volatile
    private var webView: WebView? = null
    private val values = mutableMapOf<ControlId, Int>()
    private val pressedControls = LinkedHashSet<ControlId>()

    fun clearAllPressed() {
        val released = pressedControls.toList()
        pressedControls.clear()
        val view = webView ?: return
        val js = """
            (function(){
              var PRESS_RE=/\s*translateY\(\s*5px\s*\)\s*scale\(\s*0\.981\s*\)/g;
              var nodes=document.querySelectorAll('.is-press, [data-pinger-press-base]');
              for(var i=0;i<nodes.length;i++){
                var el=nodes[i];
                el.classList.remove('is-press');
                el.classList.add('pinger-press-release');
                var base=el.dataset.pingerPressBase!=null
                  ? el.dataset.pingerPressBase
                  : String(el.style.transform||'').replace(PRESS_RE,'').trim();
                el.style.transform=base||'';
                if(el.dataset.pingerPf!=null){
                  el.style.filter=el.dataset.pingerPf;
                  delete el.dataset.pingerPf;
                }
                delete el.dataset.pingerPressBase;
              }
              return nodes.length;
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
        for (controlId in released) {
            val fx = fxByControl[controlId]
            if (fx is SkinFx.HoldSprite) {
                setHoldSpritePlaying(controlId, fx, false)
            }
        }
    }

    /** Re-apply the pressed state to controls still held after the layout slots change. */
    fun reapplyPressedAfterLayout(slots: List<LayoutSlot>) {
        if (pressedControls.isEmpty()) return
        val bySlot = slots.associateBy { it.controlId }
        for (controlId in pressedControls.toList()) {
            val slot = bySlot[controlId] ?: continue
            setSlotPressed(slot, slot, true)
        }
    }

    /** Sprite effects per control, set through [configureFx]. */
    @Volatile
    var fxByControl: Map<ControlId, SkinFx> = emptyMap()

    @Volatile
    var fxPackRootUrl: String? = null

    fun configureFx(
        packRootUrl: String?,
        fx: Map<ControlId, SkinFx>,
    ) {
        fxPackRootUrl = packRootUrl
        fxByControl = fx
        scrollFrames.clear()
        scrollDegrees.clear()
        scrollShiftPx.clear()
    }

    // Current sprite frame per control, so each scroll tick advances deterministically.
    private val scrollFrames = mutableMapOf<ControlId, Int>()

    private val scrollDegrees = mutableMapOf<ControlId, Float>()

    // Accumulated scroll-texture shift in pixels, per control.
    private val scrollShiftPx = mutableMapOf<ControlId, Float>()

    fun scrollShiftOf(id: ControlId): Float = scrollShiftPx[id] ?: 0f

    fun nudgeScrollTexture(
        id: ControlId,
        motion: SpecMotion.Fader,
        deltaPx: Float,
        extraScope: String? = null,
    ) {
        if (abs(deltaPx) < 0.05f) return
        val texture = motion.resolvedScrollTexture() ?: return
        val next = (scrollShiftPx[id] ?: 0f) + deltaPx
        scrollShiftPx[id] = next
        val scope =
            extraScope ?: if (id in ControlId.EXTRA_SLOTS) {
                id.name
            } else {
                null
            }
        val view = webView ?: return
        view.evaluateJavascript(
            scrollTextureStandaloneJs(texture, motion, next, scope),
            null,
        )
    }

    /** Sets the texture shift implied by the control's current value. */
    fun settleScrollTexture(
        id: ControlId,
        motion: SpecMotion.Fader,
        extraScope: String? = null,
    ) {
        val texture = motion.resolvedScrollTexture() ?: return
        val value = values[id] ?: motion.restValue
        val next = (value - motion.restValue) * texture.pxPerUnit
        scrollShiftPx[id] = next
        val scope =
            extraScope ?: if (id in ControlId.EXTRA_SLOTS) {
                id.name
            } else {
                null
            }
        val view = webView ?: return
        view.evaluateJavascript(
            scrollTextureStandaloneJs(texture, motion, next, scope),
            null,
        )
    }

    fun setHoldSpritePlaying(
        id: ControlId,
        fx: SkinFx.HoldSprite,
        playing: Boolean,
    ) {
        val view = webView ?: return
        val packRoot = fxPackRootUrl ?: return
        val sheetUrl = resolveFxUrl(packRoot, fx.sheet) ?: return
        val titles = fx.titles.joinToString(",") { "'${it.jsEsc()}'" }
        val js =
            """
            (function(){
              var key='${id.name.jsEsc()}';
              var titles=[$titles];
              var sheet='$sheetUrl';
              var frames=${fx.frames};
              var fps=${fx.fps};
              var horiz=${fx.horizontal};
              window.__pingerFx = window.__pingerFx || {};
              var st=window.__pingerFx[key]||{frame:0,timer:null,deg:0};
              function applyFrame(el,frame){
                if(!el) return;
                el.style.backgroundImage='url(\"'+sheet+'\")';
                el.style.backgroundRepeat='no-repeat';
                el.style.backgroundSize=horiz?(frames*100)+'% 100%':'100% '+(frames*100)+'%';
                var pct=frames<=1?0:(frame/(frames-1))*100;
                el.style.backgroundPosition=horiz?(pct+'% 0%'):('0% '+pct+'%');
              }
              function target(){
                for(var i=0;i<titles.length;i++){
                  var n=document.querySelector('[title="'+titles[i]+'"]');
                  if(n && !(n.dataset && n.dataset.pingerExtra)) return n;
                }
                return null;
              }
              if(st.timer){ clearInterval(st.timer); st.timer=null; }
              var el=target();
              if($playing){
                if(el){
                  if(el.dataset.pingerFxBg==null){
                    el.dataset.pingerFxBg=el.style.backgroundImage||'';
                    el.dataset.pingerFxBs=el.style.backgroundSize||'';
                    el.dataset.pingerFxBp=el.style.backgroundPosition||'';
                  }
                  applyFrame(el, st.frame||0);
                  st.timer=setInterval(function(){
                    st.frame=((st.frame||0)+1)%frames;
                    applyFrame(target(), st.frame);
                  }, Math.max(16, Math.floor(1000/fps)));
                }
              } else {
                if(el && el.dataset.pingerFxBg!=null){
                  el.style.backgroundImage=el.dataset.pingerFxBg;
                  el.style.backgroundSize=el.dataset.pingerFxBs||'';
                  el.style.backgroundPosition=el.dataset.pingerFxBp||'';
                  delete el.dataset.pingerFxBg;
                  delete el.dataset.pingerFxBs;
                  delete el.dataset.pingerFxBp;
                }
                st.frame=0;
              }
              window.__pingerFx[key]=st;
              return $playing;
            })();
            """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    fun applyScrollSpriteDelta(
        id: ControlId,
        delta: Int,
        fx: SkinFx.ScrollSprite,
    ) {
        if (delta == 0) return
        val view = webView ?: return
        val packRoot = fxPackRootUrl ?: return
        val sheetUrl = resolveFxUrl(packRoot, fx.sheet) ?: return
        val currentFrame = scrollFrames[id] ?: 0
        val framesScrolled = delta * fx.framesPerTick
        val nextFrame = ((currentFrame + framesScrolled) % fx.frames + fx.frames) % fx.frames
        scrollFrames[id] = nextFrame
        val currentDeg = scrollDegrees[id] ?: 0f
        val nextDeg = currentDeg + delta * fx.degreesPerTick
        scrollDegrees[id] = nextDeg
        val titles = fx.titles.joinToString(",") { "'${it.jsEsc()}'" }
        val rotateTitles = fx.rotateTitles.joinToString(",") { "'${it.jsEsc()}'" }
        val js =
            """
            (function(){
              var titles=[$titles];
              var rotateTitles=[$rotateTitles];
              var sheet='$sheetUrl';
              var frames=${fx.frames};
              var frame=$nextFrame;
              var deg=$nextDeg;
              var horiz=${fx.horizontal};
              function find(t){
                var n=document.querySelector('[title="'+t+'"]');
                return (n && !(n.dataset && n.dataset.pingerExtra)) ? n : null;
              }
              for(var i=0;i<titles.length;i++){
                var el=find(titles[i]);
                if(!el) continue;
                el.style.backgroundImage='url(\"'+sheet+'\")';
                el.style.backgroundRepeat='no-repeat';
                el.style.backgroundSize=horiz?(frames*100)+'% 100%':'100% '+(frames*100)+'%';
                var pct=frames<=1?0:(frame/(frames-1))*100;
                el.style.backgroundPosition=horiz?(pct+'% 0%'):('0% '+pct+'%');
              }
              for(var j=0;j<rotateTitles.length;j++){
                var r=find(rotateTitles[j]);
                if(!r) continue;
                var cur=r.style.transform||'';
                var cleaned=cur.replace(/rotate\([^)]*\)/g,'').trim();
                r.style.transform=(cleaned?(cleaned+' '):'')+'rotate('+deg+'deg)';
                r.style.transformOrigin='50% 50%';
              }
              return frame;
            })();
            """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    /** Escaped sheet URL under the pack root, or null for an empty or parent-relative path. */
    private fun resolveFxUrl(
        packRoot: String,
        relative: String,
    ): String? {
        val trimmed = relative.trim().trimStart(*charArrayOf())
        if (trimmed.isEmpty() || trimmed.contains("..")) return null
        val base = packRoot.trimEnd(*charArrayOf()) + "/"
        return (base + trimmed).replace("'", "%27").jsEsc()
    }
}
