package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.resolveCloneSource

/**
 * Pushes slot layouts into the page with evaluateJavascript, and keeps per-control state between
 * pushes so each push only rebuilds what changed.
 */
class SpecHtmlMotionBridge {
    /**
     * Incremented on every push that reaches the WebView. A callback acts only if it still
     * matches.
     */
    @Volatile
    private var layoutGeneration = 0
    /**
     * While null, no body or stage sizing is sent, and the page keeps its own box sizes.
     */
    private var stageShell: StageShell? = null
    @Volatile
    private var webView: WebView? = null
    /**
     * Keyed by ControlId.name. For EXTRAs the stored signature decides the dirty flag. Entries go
     * when a slot is disabled, zero-size or removed.
     */
    private val lastGeoSig: MutableMap<String, String> = mutableMapOf()
    /**
     * Holds only EXTRA ids whose geometry changed in a push that completed as a full paint. It is
     * pruned to deployed EXTRAs on every push.
     */
    private val extrasEverPainted: MutableSet<ControlId> = mutableSetOf()
    /**
     * EXTRA entries are dropped when their slot is undeployed. Stock entries are never removed
     * here.
     */
    private val values: MutableMap<ControlId, Int> = mutableMapOf()
    @Volatile
    private var lastLabels: Map<ControlId, String> = emptyMap()
    /**
     * Limited to deployed EXTRAs on every push.
     */
    @Volatile
    private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()
    @Volatile
    private var lastCaptionMarkup: Map<ControlId, String> = emptyMap()
    /**
     * A LinkedHashSet, so iteration follows insertion order and a control appears at most once.
     */
    private val pressedControls = LinkedHashSet<ControlId>()
    /**
     * Holds stock ids that are enabled and have positive size in the latest push.
     */
    @Volatile
    private var activeStockPaintIds: Set<ControlId> = emptySet()
    /**
     * Entries exist only for deployed EXTRAs that resolved a source.
     */
    private val lastExtraMotionSource: MutableMap<ControlId, ControlId> = mutableMapOf()
    /**
     * Last logged EXTRA keep signature and slot id signature. Logging repeats only when one of
     * them changes.
     */
    private var lastDebugKeepSig = ""
    private var lastDebugSlotSig = ""

    /**
     * Apply a layout DELTA: move ONLY the controls whose slot differs from
     * the web linker default (dl/dt/dw/dh). WORLD controls with an unchanged
     * slot are LEFT EXACTLY where the web left them — no inline transforms —
     * so editing one control doesn't spuriously shift the others.
     *
     * Delta control model: ownership is EXCLUSIVE. Every stock node with a real
     * control title is claimed by exactly one slot; unmapped title nodes are hidden.
     * Geometry-only nodes are claimed by the slot whose default rect **contains**
     * the node center (tighter slots win over large panels), else best overlap.
     *
     * Group transform: all sub-nodes of a claimed button share the slot's scale
     * (sx,sy) around its current center and its rotation — their original
     * center is rotated+scaled as an offset from the slot's DEFAULT center.
     */
    fun applySlotLayouts(current: List<LayoutSlot>, defaults: List<LayoutSlot>, paintAfter: Boolean = true) {
        // Without a WebView nothing happens. No state is evicted and the generation is not bumped.
        val wv = webView ?: return
        // Monotonic layout generation lets the callback ignore superseded pushes.
        val gen = ++layoutGeneration
        // While a drag is in flight (paintAfter=false) the script removes shadow
        // ghosts instead of repainting them.
        val hideShadows = !paintAfter
        // associateBy keeps the last default for a duplicated id. Stock slots look up their own id
        // here, while EXTRAs look up their source id.
        val defaultsById = defaults.associateBy { it.controlId }
        // Deployed EXTRAs only — disabled rows must not retain a dead clone.
        val keepExtras = current
            .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId }

        // This uses the same deploy filter as keepExtras, applied to stock ids. It does not
        // require a default, unlike the layouts sent below.
        val stockKeep = current
            .filter { it.controlId !in ControlId.EXTRA_SLOTS && it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId }
        // The set is replaced wholesale, never mutated, so a reader of the volatile field sees one
        // complete set.
        activeStockPaintIds = stockKeep
        // Stable debug signatures: log only when the keep set or slot id list changes.
        val entrySig = keepExtras.map { it.name }.sorted().joinToString(",")
        // Both signatures are sorted, so reordering slots or moving them does not trigger a log.
        // Only a change in the id sets does.
        val slotsSig = current.map { it.controlId.name }.sorted().joinToString(",")
        // On the first push both stored signatures are empty, so a log is written unless both
        // current sets are empty too.
        val wantEntryDiag = (entrySig != lastDebugKeepSig || slotsSig != lastDebugSlotSig)
        if (wantEntryDiag) {
            lastDebugKeepSig = entrySig
            lastDebugSlotSig = slotsSig
            DebugAgentLog.log(
                "S1", "SpecHtmlMotion.applySlotLayouts:entry", "layout-entry",
                mapOf(
                    "gen" to gen,
                    "keepExtra" to entrySig,
                    "activeStock" to activeStockPaintIds.map { it.name }.sorted().joinToString(","),
                    "extraValues" to values.keys.filter { it in ControlId.EXTRA_SLOTS }.joinToString(",") { it.name },
                    "extraMotionSrc" to lastExtraMotionSource.entries.joinToString(",") {
                        "${it.key.name}->${it.value.name}"
                    },
                    "slotIds" to slotsSig,
                    "extrasGeo" to current.filter { it.controlId in ControlId.EXTRA_SLOTS }
                        .joinToString(";") { s ->
                            "${s.controlId.name}:clone=${s.cloneOf?.name},l=${s.l},t=${s.t},w=${s.w},h=${s.h},z=${s.zIndex}"
                        }
                ),
                "post-fix"
            )
        }

        // Evict stored extra state for slots no longer deployed.
        values.keys.filter { it in ControlId.EXTRA_SLOTS && it !in keepExtras }.forEach { values.remove(it) }
        // Evicted before the rebuild below, which records motion sources again for deployed EXTRAs
        // that resolve a source.
        lastExtraMotionSource.keys.filter { it !in keepExtras }.forEach { lastExtraMotionSource.remove(it) }
        // Stock labels are always kept. Only labels of undeployed EXTRAs are dropped.
        lastLabels = lastLabels.filterKeys { it !in ControlId.EXTRA_SLOTS || it in keepExtras }
        // Only deployed EXTRAs may keep an entry here, so any stock key is dropped as well.
        lastExtraSources = lastExtraSources.filterKeys { it in keepExtras }
        // The same rule as labels: stock markup stays, and markup of undeployed EXTRAs goes.
        lastCaptionMarkup = lastCaptionMarkup.filterKeys { it !in ControlId.EXTRA_SLOTS || it in keepExtras }
        // Only EXTRA presses are released here. The order of the remaining presses is preserved.
        pressedControls.removeAll { it in ControlId.EXTRA_SLOTS && it !in keepExtras }

        // Native-side purge of stale extras alongside the script's own purge.
        purgeStaleExtrasNow(keepExtras, wantEntryDiag)

        // Forget geometry signatures of slots that are gone or disabled.
        val sigKeep = current
            .filter { it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId.name }
        // Signature keys cover stock and EXTRA slots alike. Dropping disabled ones forces a
        // re-enabled EXTRA to be pushed as dirty.
        val dead = lastGeoSig.keys.filterNot { it in sigKeep }
        dead.forEach { lastGeoSig.remove(it) }
        val layoutsJs = current.mapNotNull { slot ->
            if (slot.controlId in ControlId.EXTRA_SLOTS) return@mapNotNull null
            // A stock slot without a default sends no layout. Its id is then absent from the
            // page's byId, so any node whose title maps to it is hidden like a deleted control.
            val def = defaultsById[slot.controlId] ?: return@mapNotNull null
            // Disabled or zero-size stock slots are left out for the same reason: their titled
            // nodes are hidden, not kept at birth.
            if (slot.w <= 0f || slot.h <= 0f || !slot.enabled) return@mapNotNull null
            // A stock slot counts as moved when its rect differs from the default, or when either
            // the slot or the default carries a non-identity scale or rotation. An unmoved slot
            // still gets its z-band, visibility reset and stored layout in the page, but its left,
            // top and transform stay where the web put them.
            val moved = slot.l != def.l || slot.t != def.t ||
                slot.w != def.w || slot.h != def.h || slot.scale != 1f || slot.rotationDeg != 0f ||
                def.scale != 1f || def.rotationDeg != 0f
            val sig = "${slot.controlId.name}|${slot.l}|${slot.t}|${slot.w}|${slot.h}|" +
                "${slot.scale}|${slot.rotationDeg}|${slot.zIndex}"
            // Stock signatures are stored for eviction only. Stock entries are always sent with
            // dirty:true, and the page re-applies every claimed stock node.
            lastGeoSig[slot.controlId.name] = sig
            // Carry live scale/rotation/z so paint can express the rigid group
            // transform + band ordering, not just the rect.
            """{id:'${slot.controlId.name}',dl:${def.l},dt:${def.t},dw:${def.w},dh:${def.h},l:${slot.l},t:${slot.t},w:${slot.w},h:${slot.h},s:${slot.scale},r:${slot.rotationDeg},z:${slot.zIndex},moved:$moved,dirty:true}"""
        }.joinToString(",")
        // Titles are escaped for the single-quoted script literal. Ids are enum names and go in
        // unescaped.
        val titleMapJs = activeGroupMap().entries.joinToString(",") { (title, id) ->
            "'${jsEsc(title)}':'${id.name}'"
        }
        // EXTRA ids whose geometry changed since the last push.
        val extravsJs = mutableSetOf<ControlId>()
        // EXTRA ControlIds deploy a clone of their source stock control; resolve
        // the source per slot.
        val extrasJs = current.mapNotNull { slot ->
            if (slot.controlId !in ControlId.EXTRA_SLOTS) return@mapNotNull null
            if (slot.w <= 0f || slot.h <= 0f || !slot.enabled) return@mapNotNull null
            // An explicit cloneOf wins over the resolved source. If neither yields a source, the
            // slot sends no entry, but it stays in keepExtras, so its existing clones are not
            // purged, and its signature is left untouched.
            val src = slot.cloneOf ?: resolveCloneSource(slot, defaults) ?: return@mapNotNull null
            // This runs on every push, drag ticks included, before the default lookup.
            rememberExtraMotionSource(slot.controlId, src)
            // The motion source was already recorded above, so a source without a default is still
            // remembered, even though the slot is skipped here.
            val def = defaultsById[src] ?: return@mapNotNull null
            // The source is part of the EXTRA signature, so switching cloneOf alone marks the slot
            // dirty. The page then rebuilds it on the source mismatch.
            val sig = "${slot.controlId.name}|${src.name}|${slot.l}|${slot.t}|${slot.w}|${slot.h}|" +
                "${slot.scale}|${slot.rotationDeg}|${slot.zIndex}"
            // Dirty means the signature differs from the previous push. On the first push, or
            // after the slot was disabled and its signature evicted, there is no entry, so it is
            // dirty. A clean EXTRA that already has clones is skipped in the page unless it had to
            // be rebuilt.
            val dirty = lastGeoSig[slot.controlId.name] != sig
            // Stored before the script runs, so a superseded push still advances the signature.
            lastGeoSig[slot.controlId.name] = sig
            // These ids are committed to extrasEverPainted only if this push's callback is still
            // current and not a drag tick.
            if (dirty) extravsJs += slot.controlId
            """{id:'${slot.controlId.name}',src:'${src.name}',dl:${def.l},dt:${def.t},dw:${def.w},dh:${def.h},l:${slot.l},t:${slot.t},w:${slot.w},h:${slot.h},s:${slot.scale},r:${slot.rotationDeg},z:${slot.zIndex},dirty:$dirty}"""
        }.joinToString(",")
        // Pruned before the script runs, so a removed EXTRA is dropped even if its callback is
        // later skipped.
        extrasEverPainted.retainAll(keepExtras)
        // An empty keep set gives {}, so the script drops every tagged EXTRA node, host and ghost.
        val keepJs = keepExtras.joinToString(",") { "'${it.name}':1" }

        // Reapply the stage shell sizing on every layout paint, when a shell is known.
        val shellJs = stageShell?.let { shell ->
            """
              var bw=${shell.bodyCssW}, bh=${shell.bodyCssH};
              var sl=${shell.stageLeft}, st=${shell.stageTop};
              body.style.margin='0';
              body.style.padding='0';
              body.style.position='relative';
              body.style.background='transparent';
              body.style.width=bw+'px';
              body.style.height=bh+'px';
              html.style.width=bw+'px';
              html.style.height=bh+'px';
              var meta=document.querySelector('meta[name=viewport]');
              if(meta) meta.setAttribute('content','width='+bw);
              """
        } ?: ""
        // Stage sizing is injected only when the page has a .stage element distinct from body.
        val stageShellJs = stageShell?.let { shell ->
            """
                stage.style.position='absolute';
                stage.style.left=${shell.stageLeft}+'px';
                stage.style.top=${shell.stageTop}+'px';
                stage.style.width=SW+'px';
                stage.style.height=SH+'px';
                stage.dataset.pingerShell='1';
                """
        } ?: ""
        val js = """
            (function(){
              var SW=880, SH=406;
              var layouts=[$layoutsJs];
              var extras=[$extrasJs];
              var titleToId={$titleMapJs};
              var keepExtras={$keepJs};
              var failedClones=[];
              var hideShadows=${hideShadows};
              // Keep overflow visible so keys can leave the plate into letterbox.
              // Body size comes from StageShell (full window) — never pad past the screen.
              var html=document.documentElement, body=document.body;
              html.style.overflow='visible';
              body.style.overflow='visible';
              $shellJs
              var stage=document.querySelector('.stage')||document.body;
              if(stage && stage!==body){
                stage.style.overflow='visible';
                $stageShellJs
              }
              // Drop clones / shadow ghosts / orphan fills for removed EXTRA (E1–E8).
              function extraIdOf(el){
                if(!el) return '';
                if(el.dataset && el.dataset.pingerExtra) return el.dataset.pingerExtra;
                return el.getAttribute && (el.getAttribute('data-pinger-extra')||'') || '';
              }
              function disposeFaceShadow(el){
                if(!el||!el.dataset) return;
                var gid=el.dataset.pingerShGhostId;
                if(gid){
                  var g=document.getElementById(gid);
                  if(g&&g.parentNode) g.parentNode.removeChild(g);
                }
                delete el.dataset.pingerShGhostId;
                delete el.dataset.pingerShDone;
                delete el.dataset.pingerShDrops;
              }
              function purgeStaleExtras(){
                var dropList=[];
                function mark(n){
                  if(!n || dropList.indexOf(n)>=0) return;
                  dropList.push(n);
                }
                var tagged=document.querySelectorAll(
                  '[data-pinger-extra],[data-pinger-clone-of],[data-pinger-sh-ghost],'+
                  '[data-pinger-extra-host],.pinger-extra-host'
                );
                for(var ti=0;ti<tagged.length;ti++){
                  var n=tagged[ti];
                  var eid=extraIdOf(n);
                  // Drop when not in keep — including nodes whose extra id is blank.
                  // Host markers with empty keep (restore defaults) always drop.
                  if(!eid || !keepExtras[eid]) mark(n);
                }
                var fills=document.querySelectorAll('[data-pinger-fill]');
                for(var fi=0;fi<fills.length;fi++){
                  var f=fills[fi];
                  var fe=extraIdOf(f);
                  if(fe && !keepExtras[fe]) mark(f);
                }
                // Ghosts may lose dataset but keep id suffix -E1…-E8.
                var byG=document.querySelectorAll('[id^="pinger-sh-"]');
                for(var bi=0;bi<byG.length;bi++){
                  var g=byG[bi];
                  var m=(g.id||'').match(/-(E[1-8])$/);
                  if(m && !keepExtras[m[1]]) mark(g);
                  if((g.id||'').indexOf('-stock')>=0 || !extraIdOf(g)){
                    var face=document.querySelector('[data-pinger-sh-ghost-id="'+g.id+'"]');
                    if(!face || (face.dataset&&face.dataset.pingerGone==='1') || face.style.display==='none') mark(g);
                  }
                }
                for(var di=0;di<dropList.length;di++){
                  var d=dropList[di];
                  if(d && d.parentNode) d.parentNode.removeChild(d);
                }
              }
              purgeStaleExtras();
              // Drag coalescing: park shadow rings so they don't lag behind moving knobs.
              if(hideShadows){
                document.querySelectorAll('[data-pinger-sh-ghost],[id^="pinger-sh-"]').forEach(function(g){
                  if(g && g.parentNode) g.parentNode.removeChild(g);
                });
                document.querySelectorAll('[data-pinger-sh-ghost-id]').forEach(function(el){
                  if(!el.dataset) return;
                  delete el.dataset.pingerShGhostId;
                  delete el.dataset.pingerShDone;
                  delete el.dataset.pingerShDrops;
                });
              }
              function stageBox(el){
                // Prefer offsetParent chain: WORLD hosts under .mod-* often report 0×0
                // via getBoundingClientRect during WebView scale/layout races.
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
                // Last resort: CSS pixel size + chain position (even if offsetWidth was 0).
                var cs=window.getComputedStyle(el);
                var cw=parseFloat(cs.width)||0, ch=parseFloat(cs.height)||0;
                return {x:x,y:y,w:cw||w,h:ch||h};
              }
              function ensureStageAbs(el){
                // WORLD hosts live under .mod-*; left/top are parent-relative until reparented.
                if(el.parentNode!==stage){
                  stage.appendChild(el);
                }
                el.style.position='absolute';
              }
              function resetEl(el){
                if(el.dataset && el.dataset.pingerOx!=null){
                  if(el.dataset.pingerStageAbs==='1') ensureStageAbs(el);
                  el.style.left=el.dataset.pingerOx;
                  el.style.top=el.dataset.pingerOy;
                  el.style.transform=el.dataset.pingerOt||'';
                  delete el.dataset.pingerOx;
                  delete el.dataset.pingerOy;
                  delete el.dataset.pingerOt;
                }
                if(el.dataset && el.dataset.pingerOz!=null){
                  el.style.zIndex=el.dataset.pingerOz;
                  delete el.dataset.pingerOz;
                }
                if(el.dataset){
                  delete el.dataset.pingerLay;
                  // Press base is relative to the previous layout transform — drop it;
                  // Kotlin reapplyPressedAfterLayout will recompose after layouts settle.
                  delete el.dataset.pingerPressBase;
                  delete el.dataset.pingerPf;
                }
                if(el.classList){
                  el.classList.remove('is-press');
                  el.classList.remove('pinger-press-release');
                }
              }
              function isFillNode(el){
                if(!el) return false;
                if(el.dataset && el.dataset.pingerFill) return true;
                var t=el.getAttribute('title')||'';
                if(!t) return false;
                if(t.indexOf('__fill')>=0) return true;
                // Groove fill titles (not 「动作 填充」tool keys).
                if(t==='滑块充'||t==='横充'||t==='充1'||t==='充2') return true;
                if(/^充\d+$/.test(t)) return true;
                return false;
              }
              var stock=[];
              // WORLD (22) uses .tile/.row/.primary without .node — include those hosts.
              var nodes=document.querySelectorAll('.node, .tile, .row, .ring, .rot-lane, .rot-val, .primary');
              for(var i=0;i<nodes.length;i++){
                var n=nodes[i];
                // Skip EXTRA clones (self or nested under a stamped clone), shadow ghosts,
                // and rib overlays. Untagged nested children of deep-clones used to enter
                // stock[], get claimed by a neighbor, and slide when that key moved —
                // while EXTRA-scoped paint could not find thumbs to drag.
                if(n.closest && n.closest('[data-pinger-extra],[data-pinger-sh-ghost]')) continue;
                if(n.dataset && (n.dataset.pingerExtra || n.dataset.pingerShGhost ||
                    n.dataset.pingerScrollRibs || n.dataset.pingerScrollMoving)) continue;
                if(isFillNode(n)) continue;
                resetEl(n);
                stock.push(n);
              }
              // Freeze stock births AFTER stock[] exists (pre-fix crash: stock was undefined →
              // entire layout IIFE aborted → empty selection boxes only).
              for(var fi0=0;fi0<stock.length;fi0++){
                var fel0=stock[fi0];
                if(!fel0||(fel0.dataset&&fel0.dataset.pingerExtra)) continue;
                if(fel0.dataset&&fel0.dataset.pingerShGhost) continue;
                if(fel0.dataset&&fel0.dataset.pingerStockOx!=null) continue;
                var b0=stageBox(fel0);
                if(!(b0.w>0&&b0.h>0)){
                  b0={x:parseFloat(fel0.style.left)||0,y:parseFloat(fel0.style.top)||0,
                    w:parseFloat(fel0.style.width)||0,h:parseFloat(fel0.style.height)||0};
                }
                if(b0.w>0&&b0.h>0){
                  fel0.dataset.pingerStockOx=String(b0.x);
                  fel0.dataset.pingerStockOy=String(b0.y);
                  fel0.dataset.pingerStockOw=String(b0.w);
                  fel0.dataset.pingerStockOh=String(b0.h);
                }
              }
              function stem(t){
                if(!t) return '';
                var i=t.indexOf('\u00b7');
                if(i>0) return t.substring(0,i);
                return '';
              }
              var stemCount={}, stemId={};
              for(var t in titleToId){
                var s=stem(t);
                if(!s) continue;
                stemCount[s]=(stemCount[s]||0)+1;
                if(!stemId[s]) stemId[s]=titleToId[t];
                else if(stemId[s]!==titleToId[t]) stemId[s]=null;
              }
              for(var s2 in stemId){ if(stemId[s2]==null) delete stemId[s2]; }
              var byId={};
              for(var li=0;li<layouts.length;li++) byId[layouts[li].id]=layouts[li];
              // WORLD .row hosts are position:relative in a column — hiding/moving one
              // would CSS-reflow siblings ("auto pack"). Measure ALL rows first, then
              // freeze to stage-absolute together (before any display:none) so gaps stay.
              var rowFreeze=[];
              for(var fi=0;fi<stock.length;fi++){
                var fel=stock[fi];
                if(!fel.classList || !fel.classList.contains('row')) continue;
                var fttl=fel.getAttribute('title')||'';
                var fid=titleToId[fttl];
                if(!fid){ var fst=stem(fttl); if(fst && stemId[fst]) fid=stemId[fst]; }
                var FL=fid && byId[fid] ? byId[fid] : null;
                var fb=stageBox(fel);
                // Birth = slot default when known; else live stage box (deleted / unmapped).
                var fx=FL ? (FL.dl/100*SW) : fb.x;
                var fy=FL ? (FL.dt/100*SH) : fb.y;
                var fw=FL ? (FL.dw/100*SW) : (fb.w||248);
                var fh=FL ? (FL.dh/100*SH) : (fb.h||75);
                if(!(fw>0)) fw=fb.w||248;
                if(!(fh>0)) fh=fb.h||75;
                rowFreeze.push({el:fel,x:fx,y:fy,w:fw,h:fh});
              }
              for(var fj=0;fj<rowFreeze.length;fj++){
                var fr=rowFreeze[fj], fel2=fr.el;
                ensureStageAbs(fel2);
                fel2.style.left=fr.x+'px';
                fel2.style.top=fr.y+'px';
                fel2.style.width=fr.w+'px';
                fel2.style.height=fr.h+'px';
                fel2.style.margin='0';
                fel2.dataset.pingerOx=fr.x+'px';
                fel2.dataset.pingerOy=fr.y+'px';
                fel2.dataset.pingerOt=fel2.style.transform||'';
                fel2.dataset.pingerOw=String(fr.w);
                fel2.dataset.pingerOh=String(fr.h);
                fel2.dataset.pingerStageAbs='1';
              }
              function rectOf(L){
                return {l:L.dl/100*SW,t:L.dt/100*SH,w:L.dw/100*SW,h:L.dh/100*SH,area:Math.max(L.dw*L.dh,0.01)};
              }
              function centerIn(cx,cy,R){
                return cx>=R.l && cx<=R.l+R.w && cy>=R.t && cy<=R.t+R.h;
              }
              function overlapRatio(left,top,w,h,R){
                var x0=Math.max(left,R.l), y0=Math.max(top,R.t);
                var x1=Math.min(left+w,R.l+R.w), y1=Math.min(top+h,R.t+R.h);
                var iw=Math.max(0,x1-x0), ih=Math.max(0,y1-y0);
                var na=Math.max(w*h,1);
                return (iw*ih)/na;
              }
              // Exclusive claim: title/stem first, else tightest containing / best overlap.
              // Nodes whose title is unknown (deleted keys' artwork) are hidden, never re-claimed.
              var claim=new Array(stock.length);
              for(var i=0;i<stock.length;i++){
                var el=stock[i];
                var ttl=el.getAttribute('title')||'';
                var id=titleToId[ttl];
                if(!id){
                  var st=stem(ttl);
                  if(st && stemId[st]) id=stemId[st];
                }
                if(id && byId[id]){
                  claim[i]={id:id,score:10000};
                }
              }
              for(var i=0;i<stock.length;i++){
                if(claim[i]) continue;
                var el=stock[i];
                var ttl=el.getAttribute('title')||'';
                var mappedId=titleToId[ttl];
                if(!mappedId){
                  var st3=stem(ttl);
                  if(st3 && stemId[st3]) mappedId=stemId[st3];
                }
                // Fixed stage décor (never claim / never hide as deleted residue).
                var decorKeep={
                  '方向 心':1,
                  '底状态':1,
                  '21 卡A':1,'21 卡B':1,'21 卡C':1,
                  '卡A':1,'卡B':1,'卡C':1
                };
                // Title belongs to a deleted control → hide hard (no caption flash).
                if(mappedId && !byId[mappedId]){
                  disposeFaceShadow(el);
                  el.style.display='none';
                  el.style.visibility='hidden';
                  el.style.opacity='0';
                  el.style.pointerEvents='none';
                  if(el.dataset) el.dataset.pingerGone='1';
                  continue;
                }
                if(ttl && !mappedId){
                  if(decorKeep[ttl]){ continue; }
                  disposeFaceShadow(el);
                  el.style.display='none';
                  el.style.visibility='hidden';
                  el.style.opacity='0';
                  el.style.pointerEvents='none';
                  if(el.dataset) el.dataset.pingerGone='1';
                  continue;
                }
                // Untitled décor / residue must not steal geometry claims.
                if(!ttl){ continue; }
                var left=parseFloat(el.style.left)||0;
                var top=parseFloat(el.style.top)||0;
                var w=parseFloat(el.style.width)||0;
                var h=parseFloat(el.style.height)||0;
                var cx=left+w/2, cy=top+h/2;
                var best=null, bestScore=-1;
                for(var li=0;li<layouts.length;li++){
                  var L=layouts[li];
                  var R=rectOf(L);
                  var score=-1;
                  if(centerIn(cx,cy,R)){
                    score=5000+(1000/R.area);
                  } else {
                    var ov=overlapRatio(left,top,w,h,R);
                    if(ov>=0.35) score=1000*ov+(100/R.area);
                  }
                  if(score>bestScore){ bestScore=score; best={id:L.id,score:score}; }
                }
                if(best){ claim[i]=best; }
                else { el.style.display='none'; }
              }
              // Stable ordinal per control so each key owns a z-band (no cross-key
              // DOM interleaving when many slots share L.z===0).
              var idOrd={};
              for(var oi=0;oi<layouts.length;oi++) idOrd[layouts[oi].id]=oi;
              // Group transform: a multi-node key scales/rotates around its slot center.
              // Each node rotates around its OWN center, but its center is placed at
              //   slotCurrentCenter + R(s)·(nodeOriginalCenter - slotDefaultCenter)
              // so all sub-nodes share one rigid transform (no drift, no split).
              function applyToEl(el,L,forceMove){
                var sx=(L.w/Math.max(L.dw,0.01))*L.s;
                var sy=(L.h/Math.max(L.dh,0.01))*L.s;
                if(el.dataset.pingerOz==null) el.dataset.pingerOz=el.style.zIndex||'';
                // Band: user layer (L.z) dominates; within a layer each control is atomic.
                var ord=idOrd[L.id]|0;
                el.style.zIndex=String(100 + (L.z|0)*1000 + ord*10);
                // Live claimed nodes: clear gone flag from prior deletes of other keys.
                // Delete path sets visibility/opacity too — must clear or restore looks blank
                // until a later resume/paint cycle.
                if(el.dataset) delete el.dataset.pingerGone;
                el.style.display='';
                el.style.visibility='visible';
                el.style.opacity='1';
                el.style.pointerEvents='';
                // Persist slot layout so fader paint can re-glue thumbs after value changes.
                el.dataset.pingerLay=JSON.stringify({dl:L.dl,dt:L.dt,dw:L.dw,dh:L.dh,l:L.l,t:L.t,w:L.w,h:L.h,s:L.s,r:L.r,z:L.z});
                var shouldMove=forceMove || L.moved===true;
                if(!shouldMove) return;
                // Seed defaults in STAGE px (not parent-relative .mod left/top).
                // Prefer freeze-at-load stock birth — never re-seed from a mid-transform box.
                if(el.dataset.pingerOx==null){
                  var birth=null;
                  if(el.dataset.pingerStockOx!=null){
                    var sw=parseFloat(el.dataset.pingerStockOw)||0;
                    var sh=parseFloat(el.dataset.pingerStockOh)||0;
                    if(sw>0 && sh>0){
                      birth={x:parseFloat(el.dataset.pingerStockOx)||0,y:parseFloat(el.dataset.pingerStockOy)||0,w:sw,h:sh};
                    }
                  }
                  if(!birth){
                    birth=stageBox(el);
                    // Reject 0×0 births (bad rect) — keep measuring after ensureStageAbs below.
                    if(!(birth.w>0 && birth.h>0)){
                      ensureStageAbs(el);
                      birth=stageBox(el);
                    }
                  }
                  if(birth.w>0 && birth.h>0){
                    el.dataset.pingerOx=birth.x+'px';
                    el.dataset.pingerOy=birth.y+'px';
                    el.dataset.pingerOt='';
                    el.dataset.pingerOw=String(birth.w);
                    el.dataset.pingerOh=String(birth.h);
                    el.dataset.pingerStageAbs='1';
                  }
                }
                ensureStageAbs(el);
                var ox=parseFloat(el.dataset.pingerOx)||0;
                var oy=parseFloat(el.dataset.pingerOy)||0;
                var ow=parseFloat(el.dataset.pingerOw)||parseFloat(el.style.width)||0;
                var oh=parseFloat(el.dataset.pingerOh)||parseFloat(el.style.height)||0;
                if(!ow||!oh){
                  var live=stageBox(el);
                  if(!ow) ow=live.w;
                  if(!oh) oh=live.h;
                }
                if(ow>0) el.style.width=ow+'px';
                if(oh>0) el.style.height=oh+'px';
                // Node's original center and slot default/current centers (px).
                var nx=ox+ow/2, ny=oy+oh/2;
                var dCx=L.dl/100*SW + (L.dw/100*SW)/2;
                var dCy=L.dt/100*SH + (L.dh/100*SH)/2;
                var nCx=L.l/100*SW + (L.w/100*SW)/2;
                var nCy=L.t/100*SH + (L.h/100*SH)/2;
                // Relative offset from default center, scaled then rotated (rigid group).
                var relX=(nx-dCx)*sx;
                var relY=(ny-dCy)*sy;
                var rad=L.r*Math.PI/180;
                var cos=Math.cos(rad), sin=Math.sin(rad);
                var rotX=relX*cos-relY*sin;
                var rotY=relX*sin+relY*cos;
                // CSS scale/rotate keep transform-origin fixed in *layout* space
                // (unscaled box). So left/top must center the unscaled box on the
                // target — NOT subtract (ow*sx)/2, which drifts the visual center
                // and splits multi-node keys when scaling.
                var newLeft=nCx+rotX-ow/2;
                var newTop=nCy+rotY-oh/2;
                el.style.transformOrigin=(ow/2)+'px '+(oh/2)+'px';
                el.style.transform='scale('+sx+','+sy+') rotate('+L.r+'deg)';
                el.style.left=newLeft+'px';
                el.style.top=newTop+'px';
              }
              for(var i=0;i<stock.length;i++){
                if(!claim[i]) continue;
                var L=byId[claim[i].id];
                if(!L) continue;
                // Stock always re-applied (resetEl above already ran). Skipping undirty
                // stock left keys at birth while the selection box moved.
                applyToEl(stock[i],L,false);
              }
              // Fills skipped from stock: show/hide with their control, never slot-scale.
              var fillNodes=document.querySelectorAll('.node, [data-pinger-fill]');
              for(var fi=0;fi<fillNodes.length;fi++){
                var fel=fillNodes[fi];
                if(!isFillNode(fel)) continue;
                if(fel.dataset && fel.dataset.pingerExtra) continue;
                var fttl=fel.getAttribute('title')||'';
                var fid=titleToId[fttl];
                if(!fid){ var fst=stem(fttl); if(fst && stemId[fst]) fid=stemId[fst]; }
                if(fid && byId[fid]){
                  if(fel.dataset) delete fel.dataset.pingerGone;
                  fel.style.display='';
                  fel.style.visibility='visible';
                  fel.style.opacity='1';
                  fel.style.pointerEvents='none';
                } else if(fid && !byId[fid]){
                  disposeFaceShadow(fel);
                  fel.style.display='none';
                  fel.style.visibility='hidden';
                  fel.style.opacity='0';
                  fel.style.pointerEvents='none';
                  if(fel.dataset) fel.dataset.pingerGone='1';
                }
              }
              function resolveTitleId(el){
                var ttl=el.getAttribute('title')||'';
                var id=titleToId[ttl];
                if(!id){
                  var st=stem(ttl);
                  if(st && stemId[st]) id=stemId[st];
                }
                return id||null;
              }
              // Artwork nodes for a stock id — include hidden (deleted) stage nodes so
              // library picks of removed keys still clone visible faces.
              function srcNodesFor(srcId){
                var out=[], seen={};
                for(var i=0;i<stock.length;i++){
                  var el=stock[i];
                  var hit=(claim[i] && claim[i].id===srcId) || resolveTitleId(el)===srcId;
                  if(!hit || seen[i]) continue;
                  seen[i]=1;
                  out.push(el);
                }
                return out;
              }
              function realExtraNodes(eid){
                // Only clone roots (pingerCloneOf). paintAll stamps pingerExtra onto fills
                // and shadow ghosts — treating those as layout hosts made applyToEl blow
                // them out of stage bounds → badGeo destroy/reclone flicker on new sliders.
                var nodes=document.querySelectorAll('[data-pinger-extra="'+eid+'"]');
                var out=[];
                for(var ri=0;ri<nodes.length;ri++){
                  var n=nodes[ri];
                  if(!n.dataset || !n.dataset.pingerCloneOf) continue;
                  if(n.dataset.pingerShGhost) continue;
                  if(n.dataset.pingerScrollRibs || n.dataset.pingerScrollMoving) continue;
                  if(isFillNode(n)) continue;
                  out.push(n);
                }
                return out;
              }
              function measureSourceBirth(src){
                // Prefer freeze-at-load stock birth (survives display:none + paint mutation).
                if(src.dataset&&src.dataset.pingerStockOx!=null){
                  var sw=parseFloat(src.dataset.pingerStockOw)||0, sh=parseFloat(src.dataset.pingerStockOh)||0;
                  if(sw>0&&sh>0){
                    return {x:parseFloat(src.dataset.pingerStockOx)||0,y:parseFloat(src.dataset.pingerStockOy)||0,w:sw,h:sh};
                  }
                }
                var wasGone=src.dataset&&src.dataset.pingerGone==='1';
                var prevD=src.style.display, prevV=src.style.visibility, prevO=src.style.opacity;
                if(wasGone || prevD==='none'){
                  src.style.display='';
                  src.style.visibility='hidden';
                  src.style.opacity='0';
                }
                var birth=stageBox(src);
                if(!(birth.w>0&&birth.h>0)){
                  birth={x:parseFloat(src.style.left)||0,y:parseFloat(src.style.top)||0,
                    w:parseFloat(src.style.width)||0,h:parseFloat(src.style.height)||0};
                }
                if(wasGone || prevD==='none'){
                  src.style.display=prevD||'none';
                  src.style.visibility=prevV||'hidden';
                  src.style.opacity=prevO||'0';
                }
                return birth;
              }
              // EXTRA: clone source artwork once, then place at EXTRA rect.
              for(var ei=0;ei<extras.length;ei++){
                var E=extras[ei];
                var existing=realExtraNodes(E.id);
                var sources=srcNodesFor(E.src);
                var srcMismatch=false, badGeo=false;
                for(var mi=0;mi<existing.length;mi++){
                  var exn=existing[mi];
                  if((exn.dataset.pingerCloneOf||'')!==E.src){ srcMismatch=true; break; }
                  var ty=parseFloat(exn.style.top);
                  var tx=parseFloat(exn.style.left);
                  if((isFinite(ty)&&ty<-5) || (isFinite(tx)&&tx<-5) ||
                     (isFinite(ty)&&ty>SH+80) || (isFinite(tx)&&tx>SW+80)){ badGeo=true; break; }
                }
                // Only rebuild when missing / wrong source / blown geometry.
                // Do NOT rebuild on "incomplete" count vs sources — claim noise made
                // parked EXTRA reclones every drag frame and follow the wrong key.
                var rebuilt=false;
                if(existing.length===0 || srcMismatch || badGeo){
                  // Drop orphans / wrong-source clones (E2 was L1 but kept 硬度 shadows).
                  var orphans=document.querySelectorAll('[data-pinger-extra="'+E.id+'"]');
                  for(var oi=0;oi<orphans.length;oi++){
                    if(orphans[oi].parentNode) orphans[oi].parentNode.removeChild(orphans[oi]);
                  }
                  if(sources.length===0){ failedClones.push(E.src); }
                  for(var si=0;si<sources.length;si++){
                    var src=sources[si];
                    var clone=src.cloneNode(true);
                    // Root is the layout host; stamp EXTRA id on the whole subtree so
                    // nested .primary/.node (WORLD) never leak into stock[] claim.
                    clone.dataset.pingerExtra=E.id;
                    clone.dataset.pingerCloneOf=E.src;
                    clone.dataset.pingerExtraHost='1';
                    if(clone.classList) clone.classList.add('pinger-extra-host');
                    var nest=clone.querySelectorAll('*');
                    for(var ni=0;ni<nest.length;ni++){
                      if(nest[ni].dataset) nest[ni].dataset.pingerExtra=E.id;
                    }
                    if((clone.className||'').indexOf('text')>=0 || /字|中$/.test(clone.getAttribute('title')||'')){
                      clone.dataset.pingerCap='1';
                    }
                    // Reassemble full box-shadow if stock paint parked drops onto a ghost.
                    var birthSh=src.style.boxShadow||'';
                    var parked=src.dataset.pingerShDrops||'';
                    if(parked){
                      birthSh=(birthSh && birthSh!=='none') ? (birthSh+', '+parked) : parked;
                    }
                    clone.style.boxShadow=birthSh;
                    delete clone.dataset.pingerOx;
                    delete clone.dataset.pingerOy;
                    delete clone.dataset.pingerOt;
                    delete clone.dataset.pingerOz;
                    delete clone.dataset.pingerOw;
                    delete clone.dataset.pingerOh;
                    delete clone.dataset.pingerGone;
                    delete clone.dataset.pingerShDone;
                    delete clone.dataset.pingerShDrops;
                    delete clone.dataset.pingerShGhostId;
                    delete clone.dataset.pingerStockOx;
                    delete clone.dataset.pingerStockOy;
                    delete clone.dataset.pingerStockOw;
                    delete clone.dataset.pingerStockOh;
                    // Birth from freeze-at-load stock box only — never mid-drag live rect
                    // (that made EXTRA faces track the source while other keys moved).
                    var srcBirth=measureSourceBirth(src);
                    clone.style.position='absolute';
                    clone.style.left=srcBirth.x+'px';
                    clone.style.top=srcBirth.y+'px';
                    if(srcBirth.w>0) clone.style.width=srcBirth.w+'px';
                    if(srcBirth.h>0) clone.style.height=srcBirth.h+'px';
                    clone.style.transform='';
                    clone.style.display='';
                    clone.style.visibility='visible';
                    clone.style.opacity='1';
                    clone.dataset.pingerOx=clone.style.left;
                    clone.dataset.pingerOy=clone.style.top;
                    clone.dataset.pingerOt='';
                    clone.dataset.pingerOw=String(srcBirth.w);
                    clone.dataset.pingerOh=String(srcBirth.h);
                    clone.dataset.pingerStageAbs='1';
                    stage.appendChild(clone);
                  }
                  existing=realExtraNodes(E.id);
                  rebuilt=true;
                }
                // Unchanged EXTRA (parked while dragging another key): leave alone.
                // Always place after a rebuild so new sliders/knobs are not left at stock XY.
                if(E.dirty===false && existing.length && !rebuilt) continue;
                for(var j=0;j<existing.length;j++){
                  var cel=existing[j];
                  // Do NOT resetEl existing clones every drag frame — that re-seeds birth
                  // from a mid-transform box and splits multi-node EXTRA keys.
                  // Birth ox is set on first clone / first applyToEl; keep it.
                  var LE={dl:E.dl,dt:E.dt,dw:E.dw,dh:E.dh,l:E.l,t:E.t,w:E.w,h:E.h,s:E.s,r:E.r,z:E.z,moved:true};
                  applyToEl(cel,LE,true);
                }
              }
              // Always re-glue captions so labels/icons follow bodies during drag.
              // (Skipping this made text/icons lag the selection box until release.)
              ${captionRecenterJsExpr()};
              // Caption recenter must not resurrect deleted EXTRA shadows/fills.
              purgeStaleExtras();
              // Keep gone stock captions fully invisible after recenter.
              document.querySelectorAll('[data-pinger-gone="1"]').forEach(function(el){
                el.style.display='none';
                el.style.visibility='hidden';
                el.style.opacity='0';
                el.style.pointerEvents='none';
              });
              return failedClones.join(',');
            })();
        """.trimIndent()
        // Because the callback runs after the script, a newer applySlotLayouts may already have
        // bumped the generation. Stale results are then dropped. The signatures recorded above
        // stay in place either way.
        wv.evaluateJavascript(js) { given ->
            // Drop callbacks of superseded layout pushes.
            if (gen != layoutGeneration) return@evaluateJavascript
            // Skip the failed-clone bookkeeping on drag-tick paints.
            if (!paintAfter) return@evaluateJavascript
            // The result arrives JSON-encoded, so "\"L1,R2\"" becomes L1,R2. A null result, the
            // literal null and an empty string all mean no failures.
            val failed = given?.trim('"')?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
            // The entries are source control ids pushed by the script, not EXTRA ids.
            val failList = failed.split(',').filter { it.isNotEmpty() }
            // Remember EXTRA ids whose geometry changed in this push.
            extrasEverPainted += extravsJs
            // A log is written when the entry signatures changed or any clone failed, so steady
            // pushes with no failures stay quiet.
            if (wantEntryDiag || failList.isNotEmpty()) {
                DebugAgentLog.log(
                    "S1", "SpecHtmlMotion.applySlotLayouts:failedClones", "layout-failedClones",
                    mapOf(
                        "failed" to failed,
                        "keepExtra" to keepExtras.map { it.name }.sorted().joinToString(","),
                        "failedList" to failList.joinToString(","),
                        "rawGiven" to (given ?: "null")
                    ),
                    "post-fix"
                )
            }
        }
    }

}
