package com.galvidex.mobile.ui

import android.webkit.WebView
import android.widget.Toast
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.ControlId

/**
 * Drives motion paints for controls in the spec HTML page through a WebView, and caches the last
 * paint plan so it can be replayed after a slot relayout.
 */
class SpecHtmlMotionBridge {
    @Volatile private var webView: WebView? = null

    /**
     * Layout token. A slot-layout callback that carries an older value than
     * this one is ignored.
     */
    @Volatile private var layoutGeneration: Int = 0

    // Extra slots that have been painted at least once.
    private val extrasEverPainted = mutableSetOf<ControlId>()

    private val values = mutableMapOf<ControlId, Int>()

    // Last paint plan, replayed after a slot relayout.
    @Volatile private var lastMotions: Map<ControlId, SpecMotion> = emptyMap()
    @Volatile private var lastLabels: Map<ControlId, String> = emptyMap()
    @Volatile private var lastSynonyms: Map<String, String> = emptyMap()
    @Volatile private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()

    /** Motion ids active in the current stock paint. */
    @Volatile private var activeStockPaintIds: Set<ControlId> = emptySet()

    // Per-fader scroll-texture shift, captured on the fader's first paint from
    // its rest value and reused by later repaints.
    private val scrollShiftPx = mutableMapOf<ControlId, Float>()

    /**
     * Runs when a slot-layout pass finishes. With paintAfter it replays the cached plan, labels,
     * captions and pressed state; otherwise it replays only motions, limited to keepOnly.
     */
    private fun applySlotLayoutsCallback(
        generation: Int,
        bridge: SpecHtmlMotionBridge,
        paintAfter: Boolean,
        keep: Set<ControlId>,
        debug: Boolean,
        keepOnly: Set<ControlId>,
        slots: List<LayoutSlot>,
        view: WebView,
        failedRaw: String?,
    ) {
                            // A newer layout pass has started; drop this result.
                            if (generation != bridge.layoutGeneration) return
                            if (paintAfter) {
                                // Repaint the cached plan, purge stale extras,
                                // then restore labels and captions.
                                if (bridge.lastMotions.isNotEmpty()) {
                                    // Extras in keep are painted first and then recorded as
                                    // painted, so the purge that follows leaves them alone.
                                    bridge.paintAll(bridge.lastMotions, keep)
                                    bridge.extrasEverPainted.addAll(keep)
                                }
                                // The purge runs here with the debug flag and again below with
                                // logging off, so any extra outside keep that appears after labels
                                // and captions are restored is still removed.
                                bridge.purgeStaleExtrasNow(keep, debug)
                                if (bridge.lastLabels.isNotEmpty()) bridge.applyLabels(bridge.lastLabels, bridge.lastSynonyms, bridge.lastExtraSources)
                                bridge.reapplyCaptions()
                                bridge.purgeStaleExtrasNow(keep, false)
                            } else {
                                if (bridge.lastMotions.isNotEmpty()) {
                                    // Motions are limited to keepOnly here, but the purge below
                                    // still keeps everything in keep.
                                    bridge.paintAll(bridge.lastMotions, keepOnly)
                                    bridge.extrasEverPainted.addAll(keepOnly)
                                }
                                bridge.purgeStaleExtrasNow(keep, false)
                            }
                            // #region agent log
                            if (debug) {
                                if (paintAfter) bridge.dumpShadowInventory("after-final-purge", "S2", keep)
                                DebugAgentLog.log(
                                    "S2",
                                    "SpecHtmlMotion.applySlotLayouts:callback",
                                    "after-layout-paint",
                                    mapOf(
                                        "gen" to generation,
                                        "paintAfter" to paintAfter,
                                        "keepExtra" to keep.joinToString(",") { it.name },
                                        "activeStock" to bridge.activeStockPaintIds.map { it.name }.sorted().joinToString(","),
                                        "extraValues" to
                                            bridge.values.keys
                                                .filter { it in ControlId.EXTRA_SLOTS }
                                                .joinToString(",") { "${it.name}=${bridge.values[it]}" },
                                        "failedRaw" to (failedRaw?.take(80) ?: "null"),
                                    ),
                                    "post-fix",
                                )
                            }
                            // #endregion
                            if (paintAfter) bridge.reapplyPressedAfterLayout(slots)
                            // The layout script reports groups it could not clone as a comma-separated list.
                            val failed = failedRaw?.trim()?.trim('"')?.takeIf { it.isNotBlank() && it != "null" }
                            // Only the first listed group is shown in the toast; a blank first
                            // entry shows as "?".
                            if (failed != null) {
                                Toast.makeText(
                                    view.context,
                                    view.context.getString(
                                        R.string.toast_clone_missing_groups,
                                        failed.split(',').firstOrNull().orEmpty().ifBlank { "?" },
                                    ),
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
    }

    // ---------------------------------------------------------------- paint

    private fun paint(
        id: ControlId,
        value: Int,
        motion: SpecMotion,
        extraScope: String? = null,
    ) {
        // With no WebView attached, the paint is dropped and nothing is queued.
        val wv = webView ?: return
        val script =
            when (motion) {
                // Knobs titled "22 ..." drive the world zoom.
                is SpecMotion.Knob -> {
                    // The zoom value is clamped to 0..200 before it is passed to the page.
                    if (motion.rotateTitles.any { it.startsWith("22 ") }) {
                        "window.__pingerWorldPaintZoom&&window.__pingerWorldPaintZoom(${
                            value.coerceIn(0, 200)
                        });"
                    } else {
                        null
                    }
                }
                // Faders titled "22 ..." drive the world rotation, mapping 0-100 onto -90..90 degrees.
                is SpecMotion.Fader -> {
                    if (motion.trackTitle.startsWith("22 ")) {
                        "window.__pingerWorldPaintRot&&window.__pingerWorldPaintRot(${
                            ((value.coerceIn(0, 100) / 100f) * 180f - 90f).toInt()
                        });"
                    } else {
                        null
                    }
                }
            }
        // The world call replaces the HTML paint only for non-extra controls.
        if (script != null && extraScope == null) {
            wv.evaluateJavascript(script, null)
            // The HTML thumb, fill and scroll paint is skipped for this control.
            return
        }
        val js =
            when (motion) {
                is SpecMotion.Fader -> {
                    // The scroll shift is captured on the first paint from the rest value (see scrollShiftPx).
                    val tex = motion.resolvedScrollTexture()
                    // The shift is stored only once per fader. For example, value 60, rest 50 and
                    // pxPerUnit 2 store 20px, and later repaints reuse 20px whatever their value
                    // is.
                    if (tex != null && id !in scrollShiftPx) {
                        scrollShiftPx[id] = (value - motion.restValue) * tex.pxPerUnit
                    }
                    // A fader without a scroll texture always gets a shift of 0.
                    faderJs(motion, value, scrollShiftPx[id] ?: 0f, extraScope)
                }
                is SpecMotion.Knob -> knobJs(motion, value, extraScope)
            }
        wv.evaluateJavascript(js, null)
    }

    /**
     * JS helper that finds a node by its title: inside the given extra when an
     * extra id is set, otherwise the first matching node that is not an extra.
     */
    private fun findByTitleJs(): String =
        "function findByTitle(title, extraId){\n" +
            "  if(extraId){\n" +
            "    var nodes=document.querySelectorAll('[data-pinger-extra=\"'+extraId+'\"]');\n" +
            "    for(var i=0;i<nodes.length;i++){\n" +
            "      if((nodes[i].getAttribute('title')||'')===title) return nodes[i];\n" +
            "    }\n" +
            "    return null;\n" +
            "  }\n" +
            "  var all=document.querySelectorAll('[title=\"'+title+'\"]');\n" +
            "  for(var j=0;j<all.length;j++){\n" +
            "    if(!all[j].dataset || !all[j].dataset.pingerExtra) return all[j];\n" +
            "  }\n" +
            "  return null;\n" +
            "}"

    private fun faderJs(
        motion: SpecMotion.Fader,
        value: Int,
        scrollShift: Float,
        extraScope: String? = null,
    ): String {
        // t is not clamped, so values outside 0..100 place the thumb beyond x0..x100.
        val t = value / 100f
        // JS null makes findByTitle return the first matching node that is not an extra.
        val extra = extraScope?.let { "'${jsEsc(it)}'" } ?: "null"
        val thumbsJs = motion.thumbTitles.joinToString(",") { "'${jsEsc(it)}'" }
        // This replaces the first run of digits in the value label. If the label has no digits,
        // the whole text becomes the value.
        val valueTitleJs =
            motion.valueTitle?.let {
                """
            var v=findByTitle('${jsEsc(it)}', extraId);
            if(v){
              var cur=v.textContent||'';
              var m=cur.match(/(\d+)/);
              if(m){v.textContent=cur.replace(m[1], '$value');}
              else{v.textContent='$value';}
            }
            """.trimIndent()
            } ?: ""
        // The fill is computed from the same t as the thumb position.
        val fillJs = motion.fill?.let { fillJs(it, t) }
        // Wrapped in its own function scope.
        val fillBlock = fillJs?.let { "(function(){ $it })();" } ?: ""
        // Scroll texture translated by the shift captured in paint().
        val scrollBlock = motion.resolvedScrollTexture()?.let { scrollTextureBodyJs(it, motion, scrollShift) } ?: ""

        // If the track carries a pingerLay layout, thumbs are posed through applyLay. Otherwise
        // the stock offsets are scaled by the ratio of the track's current size to its stock size.
        // For example, a track twice stockW wide doubles the horizontal offset from x0 and the
        // travel to x100.
        return """
            (function(){
              var SW=880, SH=406;
              var extraId=$extra;
              ${findByTitleJs()}
              function px(v){ return parseFloat(String(v||'0').replace('px',''))||0; }
              function applyLay(el,L,ox,oy,ow,oh){
                if(!el||!L) return;
                // Value-driven thumb pose only — never clobber layout birth (pingerOx).
                // Overwriting ox with stock thumb XY made the next applyToEl yank the
                // EXTRA slider when another key settled.
                el.dataset.pingerLay=JSON.stringify(L);
                if(ow!=null) el.style.width=ow+'px';
                if(oh!=null) el.style.height=oh+'px';
                var ww=px(el.style.width), hh=px(el.style.height);
                var sx=(L.w/Math.max(L.dw,0.01))*L.s;
                var sy=(L.h/Math.max(L.dh,0.01))*L.s;
                var nx=ox+ww/2, ny=oy+hh/2;
                var dCx=L.dl/100*SW+(L.dw/100*SW)/2;
                var dCy=L.dt/100*SH+(L.dh/100*SH)/2;
                var nCx=L.l/100*SW+(L.w/100*SW)/2;
                var nCy=L.t/100*SH+(L.h/100*SH)/2;
                var relX=(nx-dCx)*sx, relY=(ny-dCy)*sy;
                var rad=L.r*Math.PI/180, cos=Math.cos(rad), sin=Math.sin(rad);
                var rotX=relX*cos-relY*sin, rotY=relX*sin+relY*cos;
                // Unscaled half-size: transform-origin stays put in layout coords.
                el.style.transformOrigin=(ww/2)+'px '+(hh/2)+'px';
                el.style.transform='scale('+sx+','+sy+') rotate('+L.r+'deg)';
                el.style.left=(nCx+rotX-ww/2)+'px';
                el.style.top=(nCy+rotY-hh/2)+'px';
              }
              var stockL=${motion.stockTrackL}, stockT=${motion.stockTrackT};
              var stockW=${motion.stockTrackW}, stockH=${motion.stockTrackH};
              var track=findByTitle('${jsEsc(motion.trackTitle)}', extraId);
              var lay=null;
              try{ if(track&&track.dataset.pingerLay) lay=JSON.parse(track.dataset.pingerLay); }catch(e){}
              var thumbs=[$thumbsJs];
              var thumbOx=${motion.x0}+${t}*(${motion.x100}-${motion.x0});
              var thumbOy=${motion.y0}+${t}*(${motion.y100}-${motion.y0});
              if(lay){
                for(var i=0;i<thumbs.length;i++){
                  var el=findByTitle(thumbs[i], extraId);
                  if(!el) continue;
                  applyLay(el,lay,thumbOx,thumbOy,null,null);
                }
              } else {
                var tx=stockL+(${motion.x0}-stockL)+${t}*(${motion.x100}-${motion.x0});
                var ty=stockT+(${motion.y0}-stockT)+${t}*(${motion.y100}-${motion.y0});
                if(track){
                  tx=px(track.style.left)+(${motion.x0}-stockL)*(px(track.style.width)/stockW)+${t}*((${motion.x100}-${motion.x0})*(px(track.style.width)/stockW));
                  ty=px(track.style.top)+(${motion.y0}-stockT)*(px(track.style.height)/stockH)+${t}*((${motion.y100}-${motion.y0})*(px(track.style.height)/stockH));
                }
                for(var i2=0;i2<thumbs.length;i2++){
                  var el2=findByTitle(thumbs[i2], extraId);
                  if(!el2) continue;
                  el2.style.transform='none';
                  el2.style.left=tx+'px';
                  el2.style.top=ty+'px';
                }
              }
              $fillBlock
              $valueTitleJs
              $scrollBlock
            })();
        """.trimIndent()
    }

    /**
     * Builds a standalone script that applies only [motion]'s scroll texture,
     * shifted by [shiftPx].
     */
    private fun scrollTextureStandaloneJs(
        tex: SpecMotion.ScrollTexture,
        motion: SpecMotion.Fader,
        shiftPx: Float,
        extraScope: String?,
    ): String {
        // Extra scoping works the same way as in faderJs.
        val extra = extraScope?.let { "'${jsEsc(it)}'" } ?: "null"
        return """
            (function(){
              var extraId=$extra;
              ${findByTitleJs()}
              function px(v){ return parseFloat(String(v||'0').replace('px',''))||0; }
              var track=findByTitle('${jsEsc(motion.trackTitle)}', extraId);
              ${scrollTextureBodyJs(tex, motion, shiftPx)}
            })();
        """.trimIndent()
    }

}
