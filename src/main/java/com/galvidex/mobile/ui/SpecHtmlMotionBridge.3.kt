package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.motionSourceId
import com.galvidex.mobile.skin.SkinFx

/**
 * Bridges control values and press state into the spec HTML page shown in a [WebView].
 */
class SpecHtmlMotionBridge {

    private val values = mutableMapOf<ControlId, Int>()
    @Volatile private var lastMotions: Map<ControlId, SpecMotion> = emptyMap()
    private val pressedControls = mutableSetOf<ControlId>()

    @Volatile private var webView: WebView? = null

    /**
     * When non-empty, [paintAll] only repaints these stock ids.
     */
    @Volatile private var activeStockPaintIds: Set<ControlId> = emptySet()

    /**
     * Source control whose motion each EXTRA slot reuses when it is painted.
     */
    private val lastExtraMotionSource = mutableMapOf<ControlId, ControlId>()

    /**
     * Skin FX per control; hold sprites play while the control is pressed.
     */
    @Volatile private var fxByControl: Map<ControlId, SkinFx> = emptyMap()

    /** Moves a control by [delta] and repaints it. Returns the change actually applied (0 when clamped away). */
    fun applyDelta(id: ControlId, delta: Int, motion: SpecMotion, continuous: Boolean): Int {
        if (delta == 0) return 0
        val rest = when (motion) {
            is SpecMotion.Fader -> motion.restValue
            is SpecMotion.Knob  -> motion.restValue
        }
        // An untouched control starts from its motion's rest value, so the first delta is measured
        // from rest.
        val current = values[id] ?: rest
        // Continuous moves are stored unclamped, so the stored value can leave 0..100; stepped
        // moves clamp, e.g. current 95 with delta +10 gives step 5, and at 100 the step is 0.
        val step = if (continuous) {
            delta
        } else {
            (current + delta).coerceIn(0, 100) - current
        }
        // Nothing is stored or painted when the clamp absorbs the whole delta.
        if (step == 0) return 0
        val newVal = current + step
        values[id] = newVal

        // Faders in continuous mode wrap into 0..99 using a double modulo so negatives stay
        // positive, e.g. -3 paints as 97 and 205 as 5; knobs paint the raw stored value.
        val painted = when (motion) {
            is SpecMotion.Knob -> newVal
            else -> if (continuous) ((newVal % 100) + 100) % 100 else newVal.coerceIn(0, 100)
        }
        // EXTRA slots paint inside their own scope, named after the slot; stock controls paint
        // unscoped.
        val extraScope = if (id in ControlId.EXTRA_SLOTS) id.name else null
        paint(id, painted, motion, extraScope)
        return step
    }

    /** Sets an absolute level (clamped to 0..100) and repaints. Returns the change applied. */
    fun applyAbsolute(id: ControlId, value: Int, motion: SpecMotion): Int {
        val target = value.coerceIn(0, 100)
        val rest = when (motion) {
            is SpecMotion.Fader -> motion.restValue
            is SpecMotion.Knob  -> motion.restValue
        }
        val current = values[id] ?: rest
        // The current value may be an unbounded continuous value, so the returned change can
        // exceed 100, e.g. 250 to 30 returns -220.
        val d = target - current
        if (d == 0) return 0
        // Overwrites any wrapped or unbounded value with the clamped target.
        values[id] = target
        val extraScope = if (id in ControlId.EXTRA_SLOTS) id.name else null
        paint(id, target, motion, extraScope)
        return d
    }

    fun paintAll(motions: Map<ControlId, SpecMotion>, onlyExtraIds: Set<ControlId>? = null) {
        // Seeding runs first; otherwise stock ids with no stored value are skipped below.
        ensureSeed(motions)
        val activeSet = activeStockPaintIds
        for ((id, motion) in motions) {
            if (id in ControlId.EXTRA_SLOTS) continue
            // An empty active set means every stock id is repainted.
            if (activeSet.isNotEmpty() && id !in activeSet) continue
            val v = values[id] ?: continue
            val painted = if (motion is SpecMotion.Knob) v else ((v % 100) + 100) % 100
            paint(id, painted, motion, null)
        }
        // Iterates a filtered copy of the keys rather than the live key set.
        val gExtraIds = values.keys.filter { it in ControlId.EXTRA_SLOTS }
        for (id in gExtraIds) {
            // A null filter repaints every EXTRA slot that has a value; a non-null one limits
            // repainting to its members.
            if (onlyExtraIds != null && id !in onlyExtraIds) continue
            // EXTRA slots without a recorded source are never repainted here.
            if (id !in lastExtraMotionSource) continue
            val v = values[id] ?: continue
            // An EXTRA slot uses its own motion when present and otherwise the motion of its
            // recorded source.
            val motion = motions[id] ?: lastExtraMotionSource[id]?.let { motions[it] } ?: continue
            val painted = if (motion is SpecMotion.Knob) v else ((v % 100) + 100) % 100
            paint(id, painted, motion, id.name)
        }
    }

    /**
     * Removes DOM nodes of EXTRA slots not in [keep] and orphaned shadow rings, then hides
     * nodes marked as gone. Logs the dropped count when [debug] is set.
     */
    private fun purgeStaleExtrasNow(keep: Set<ControlId>, debug: Boolean = false) {
        // Without an attached WebView this does nothing and the callback never runs.
        val wv = webView ?: return
        // Builds a JS object literal of names to keep; an empty set yields {} and every tagged
        // EXTRA node is removed.
        val keepJs = keep.joinToString(",") { "'${jsEsc(it.name)}':1" }
        wv.evaluateJavascript(
            """
            (function(){
              var keep={$keepJs};
              function eid(el){
                if(!el) return '';
                if(el.dataset && el.dataset.pingerExtra) return el.dataset.pingerExtra;
                return (el.getAttribute && el.getAttribute('data-pinger-extra')) || '';
              }
              var drop=[], seen={};
              function mark(n){ if(n && !seen[n]){ seen[n]=1; drop.push(n);} }
              // Any tagged EXTRA node: drop when id missing from keep (incl. empty id).
              document.querySelectorAll(
                '[data-pinger-extra],[data-pinger-clone-of],[data-pinger-sh-ghost],'+
                '[data-pinger-extra-host],.pinger-extra-host'
              ).forEach(function(n){
                var id=eid(n);
                if(!id || !keep[id]) mark(n);
              });
              // Fills that belong to EXTRA scopes only.
              document.querySelectorAll('[data-pinger-fill]').forEach(function(n){
                var id=eid(n);
                if(id && !keep[id]) mark(n);
              });
              document.querySelectorAll('[id^="pinger-sh-"]').forEach(function(g){
                var m=(g.id||'').match(/-(E[1-8])$/);
                if(m && !keep[m[1]]) mark(g);
                // Orphan stock shadow rings (face gone / missing) — knob must dispose as a whole.
                if((g.id||'').indexOf('-stock')>=0 || !(g.dataset&&g.dataset.pingerExtra)){
                  var face=document.querySelector('[data-pinger-sh-ghost-id="'+g.id+'"]');
                  if(!face || (face.dataset&&face.dataset.pingerGone==='1') || face.style.display==='none') mark(g);
                }
              });
              drop.forEach(function(d){ if(d.parentNode) d.parentNode.removeChild(d); });
              document.querySelectorAll('[data-pinger-gone="1"]').forEach(function(el){
                var gid=el.dataset&&el.dataset.pingerShGhostId;
                if(gid){ var gg=document.getElementById(gid); if(gg&&gg.parentNode) gg.parentNode.removeChild(gg); }
                if(el.dataset){ delete el.dataset.pingerShGhostId; delete el.dataset.pingerShDone; delete el.dataset.pingerShDrops; }
                el.style.display='none';
                el.style.visibility='hidden';
                el.style.opacity='0';
                el.style.pointerEvents='none';
              });
              return drop.length;
            })();
            """.trimIndent()
        ) { dropped ->
            if (debug) {
                // The dropped count may arrive as null, which is logged as the text "null".
                DebugAgentLog.log(
                    "H1",
                    "SpecHtmlMotion.purgeStaleExtrasNow",
                    "purge-callback",
                    mapOf(
                        "keep" to keep.map { it.name }.joinToString(","),
                        "dropped" to (dropped ?: "null")
                    )
                )
            }
        }
    }

    /** Logs a JSON snapshot of shadow ghosts and EXTRA nodes currently in the page. */
    private fun dumpShadowInventory(phase: String, hypothesisId: String, keep: Set<ControlId>) {
        // Without an attached WebView nothing is logged.
        val wv = webView ?: return
        wv.evaluateJavascript(
            """
            (function(){
              function eid(el){
                if(!el) return '';
                if(el.dataset && el.dataset.pingerExtra) return el.dataset.pingerExtra;
                return (el.getAttribute && el.getAttribute('data-pinger-extra')) || '';
              }
              function brief(n){
                return {id:n.id||'',title:n.getAttribute('title')||'',extra:eid(n),
                  ghost:(n.dataset&&n.dataset.pingerShGhost)||'',
                  gone:(n.dataset&&n.dataset.pingerGone)||'',
                  shDone:(n.dataset&&n.dataset.pingerShDone)||'',
                  ghostId:(n.dataset&&n.dataset.pingerShGhostId)||'',
                  left:n.style.left||'',top:n.style.top||'',
                  sh:(n.style.boxShadow||'').slice(0,80)};
              }
              var ghosts=[], extras=[], shDone=[], untaggedGhosts=0;
              document.querySelectorAll('[data-pinger-sh-ghost],[id^="pinger-sh-"]').forEach(function(n){
                var b=brief(n); ghosts.push(b); if(!b.extra) untaggedGhosts++;
              });
              document.querySelectorAll('[data-pinger-extra]').forEach(function(n){ extras.push(brief(n)); });
              document.querySelectorAll('[data-pinger-sh-done]').forEach(function(n){ shDone.push(brief(n)); });
              return JSON.stringify({ghosts:ghosts,extras:extras,shDone:shDone,untaggedGhosts:untaggedGhosts});
            })();
            """.trimIndent()
        ) { raw ->
            DebugAgentLog.log(
                hypothesisId,
                "SpecHtmlMotion.dumpShadowInventory:$phase",
                "dom-inventory",
                mapOf(
                    "phase" to phase,
                    "keep" to keep.map { it.name }.joinToString(","),
                    "raw" to (raw?.take(2500) ?: "null")
                )
            )
        }
    }

    /**
     * Records which control's motion [extraId] follows and seeds its value from that motion's
     * rest value (50 when no motion is known yet).
     */
    fun rememberExtraMotionSource(extraId: ControlId, sourceId: ControlId) {
        // The source mapping is always replaced, but an existing value is kept so a re-bound slot
        // does not jump.
        lastExtraMotionSource[extraId] = sourceId
        if (!values.containsKey(extraId)) {
            // The slot's own motion wins over the source's motion when both are known.
            val m = lastMotions[extraId] ?: lastMotions[sourceId]
            values[extraId] = when (m) {
                is SpecMotion.Fader -> m.restValue
                is SpecMotion.Knob -> m.restValue
                // With no motion known for either id, the slot starts at the midpoint.
                null -> 50
            }
        }
    }

    /**
     * Press feedback: sinks and dims the matching chrome nodes, found by group title via
     * [activeGroupMap] or, failing that, by the slot's hit box; also plays or stops a hold sprite.
     */
    fun setSlotPressed(slot: LayoutSlot, def: LayoutSlot?, pressed: Boolean) {
        // Without a WebView the press is not recorded in pressedControls and no hold sprite is
        // started or stopped.
        val wv = webView ?: return
        // The press CSS is ensured before the script that adds is-press and pinger-press-release
        // runs.
        ensurePressCss()
        val targetId = slot.controlId.name
        val extraId = if (slot.controlId in ControlId.EXTRA_SLOTS) slot.controlId.name else null
        if (pressed) pressedControls.add(slot.controlId) else pressedControls.remove(slot.controlId)
        // Matches group titles bound to either the slot's own control or its motion source.
        val groupTitles = activeGroupMap()
            .filterValues { it == slot.controlId || it == slot.motionSourceId() }
            .keys.joinToString(",") { "'${jsEsc(it)}'" }
        // The full title map lets the geometry fallback accept a node by title before it tests
        // position.
        val titleMap = activeGroupMap().entries.joinToString(",") { "'${jsEsc(it.key)}':'${jsEsc(it.value.name)}'" }
        // Slot l/t/w/h are percentages mapped onto the 880x406 stage, e.g. l=50 gives x=440; a
        // node is hit when its box centre lies inside that rectangle. Only caps move; the first
        // press saves the node's base transform and filter, and release restores both.
        val hitJs = """
            (function(){
              var SW=880, SH=406;
              var extraId=${extraId?.let { "'${jsEsc(it)}'" } ?: "null"};
              var targetId='${jsEsc(targetId)}';
              var motionId='${jsEsc(slot.motionSourceId().name)}';
              var groupTitles=[$groupTitles];
              var titleToId={$titleMap};
              var stage=document.querySelector('.stage')||document.body;
              var PRESS_XFORM=' translateY(5px) scale(0.981)';
              function stageBox(el){
                var w=el.offsetWidth||0, h=el.offsetHeight||0;
                var x=0,y=0,e=el;
                while(e && e!==stage){
                  x+=e.offsetLeft||0;
                  y+=e.offsetTop||0;
                  e=e.offsetParent;
                }
                if(w>0 && h>0) return {x:x,y:y,w:w,h:h};
                var sr=stage.getBoundingClientRect();
                var er=el.getBoundingClientRect();
                if(sr.width>1 && er.width>1 && er.height>1){
                  var sx=SW/sr.width, sy=SH/sr.height;
                  return {x:(er.left-sr.left)*sx,y:(er.top-sr.top)*sy,w:er.width*sx,h:er.height*sy};
                }
                var cs=window.getComputedStyle(el);
                return {x:x,y:y,w:parseFloat(cs.width)||w,h:parseFloat(cs.height)||h};
              }
              function stripPress(tr){
                return String(tr||'')
                  .replace(/\s*translateY\(\s*5px\s*\)\s*scale\(\s*0\.981\s*\)/g,'')
                  .replace(/\s+/g,' ')
                  .trim();
              }
              /** Wells / thumbs / rotary faces stay put; caps + glyphs follow the finger. */
              function isPressableCap(title, el){
                if(!el) return false;
                if(el.dataset && (el.dataset.pingerFill || el.dataset.pingerScrollRibs || el.dataset.pingerShGhost)) return false;
                var t=title||'';
                if(/滑块|转动|底板|键窝|窝|底座|键座|__fill|__pinger_scroll/i.test(t)) return false;
                if(/槽/.test(t) && !/键面|帽/.test(t)) return false;
                return true;
              }
              function applyPress(el, on){
                if(!el) return;
                var title=el.getAttribute('title')||'';
                if(!isPressableCap(title, el)) return;
                if(on){
                  el.classList.remove('pinger-press-release');
                  el.classList.add('is-press');
                  if(el.dataset.pingerPressBase==null){
                    el.dataset.pingerPressBase=stripPress(el.style.transform||'');
                  }
                  if(el.dataset.pingerPf==null) el.dataset.pingerPf=el.style.filter||'';
                  var base=el.dataset.pingerPressBase||'';
                  el.style.transform=(base?base:'')+PRESS_XFORM;
                  el.style.filter='brightness(0.84)';
                } else {
                  el.classList.remove('is-press');
                  el.classList.add('pinger-press-release');
                  var base2=el.dataset.pingerPressBase!=null
                    ? el.dataset.pingerPressBase
                    : stripPress(el.style.transform||'');
                  el.style.transform=base2||'';
                  if(el.dataset.pingerPf!=null){
                    el.style.filter=el.dataset.pingerPf;
                    delete el.dataset.pingerPf;
                  } else {
                    el.style.filter='';
                  }
                  delete el.dataset.pingerPressBase;
                  setTimeout(function(){ el.classList.remove('pinger-press-release'); }, 160);
                }
              }
              function findByTitle(title){
                if(extraId){
                  var nodes=document.querySelectorAll('[data-pinger-extra="'+extraId+'"]');
                  for(var i=0;i<nodes.length;i++){
                    if((nodes[i].getAttribute('title')||'')===title) return nodes[i];
                  }
                  return null;
                }
                var all=document.querySelectorAll('[title="'+title+'"]');
                for(var j=0;j<all.length;j++){
                  if(!all[j].dataset || !all[j].dataset.pingerExtra) return all[j];
                }
                return null;
              }
              var applied=0;
              if(groupTitles.length){
                for(var g=0;g<groupTitles.length;g++){
                  var gel=findByTitle(groupTitles[g]);
                  if(!gel) continue;
                  applyPress(gel, $pressed);
                  applied++;
                }
              }
              // Builtin / missing groups: geometry hit on chrome hosts.
              if(!applied){
                var l=${slot.l}/100*SW, t=${slot.t}/100*SH, w=${slot.w}/100*SW, h=${slot.h}/100*SH;
                var nodes=extraId
                  ? document.querySelectorAll('[data-pinger-extra="'+extraId+'"]')
                  : document.querySelectorAll('.node, .tile, .row, .ring, .rot-lane, .primary, .stage-layer');
                for(var i=0;i<nodes.length;i++){
                  var el=nodes[i];
                  if(!extraId && el.dataset && el.dataset.pingerExtra) continue;
                  var title=el.getAttribute('title')||'';
                  var hit=false;
                  if(extraId){
                    hit=true;
                  } else if(title && (titleToId[title]===targetId || titleToId[title]===motionId)){
                    hit=true;
                  } else {
                    var b=stageBox(el);
                    if(!(b.w>2 && b.h>2)) continue;
                    var cx=b.x+b.w/2, cy=b.y+b.h/2;
                    if(cx>=l && cx<=l+w && cy>=t && cy<=t+h) hit=true;
                  }
                  if(!hit) continue;
                  applyPress(el, $pressed);
                }
              }
              return $pressed;
            })();
        """.trimIndent()
        // Fire-and-forget; the script's return value is not read.
        wv.evaluateJavascript(hitJs, null)
        // A slot with no effect of its own uses its motion source's effect; only hold sprites
        // react to press state.
        val fx = fxByControl[slot.controlId] ?: fxByControl[slot.motionSourceId()]
        if (fx is SkinFx.HoldSprite) setHoldSpritePlaying(slot.controlId, fx, pressed)
    }

}
