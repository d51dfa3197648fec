package com.galvidex.mobile.ui

import android.webkit.WebView
import android.widget.Toast
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.R
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import com.galvidex.mobile.preset.motionSourceId
import com.galvidex.mobile.preset.resolveCloneSource
import com.galvidex.mobile.skin.SkinFx
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges control values and press state into the spec HTML page shown in a [WebView].
 */
class SpecHtmlMotionBridge {
    /**
     * The page every push targets; set by attach and cleared by detach. Methods that push script
     * return early while it is null, though applyExternalCaptions, applyLabels, applyStageShell
     * and nudgeScrollTexture store their input first so a later replay or layout push can use it.
     */
    @Volatile private var webView: WebView? = null
    /**
     * Body size and stage offset from the last applyStageShell; applySlotLayouts re-emits it
     * inside every layout script. detach clears it.
     */
    private var stageShell: StageShell? = null
    /**
     * Geometry signature per control name, built in applySlotLayouts from id, rect, scale,
     * rotation and z (EXTRA signatures also include the source id). For EXTRA slots a changed or
     * absent signature marks the clone dirty so the page places it again; stock signatures are
     * rewritten each push but gate nothing. Entries for slots that are gone, disabled or empty are
     * dropped on each push, and detach and hardSyncAfterReset empty the map so every slot counts
     * as dirty next time.
     */
    private val lastGeoSig = LinkedHashMap<String, String>()
    /**
     * EXTRA ids that a layout callback has repainted; trimmed to the deployed EXTRA set on each
     * layout push and emptied by detach and hardSyncAfterReset.
     */
    private val extrasEverPainted = LinkedHashSet<ControlId>()
    /**
     * Current integer value per control. Values start at the motion's rest value (ensureSeed,
     * rememberExtraMotionSource) and may leave 0..100 after continuous moves, e.g. 103 or -7;
     * fader painting maps those back into range. EXTRA entries are dropped when their slot is no
     * longer deployed, so they reseed at rest when redeployed.
     */
    private val values = LinkedHashMap<ControlId, Int>()
    /** Faders last moved in continuous travel; their stored value wraps when painted. */
    private val wrappedFaders = HashSet<ControlId>()
    /**
     * Motion map from the last ensureSeed; layout callbacks repaint from it, and
     * rememberExtraMotionSource reads it to choose a seed value.
     */
    @Volatile private var lastMotions: Map<ControlId, SpecMotion> = emptyMap()
    /**
     * Together with the next two fields, the arguments of the last applyLabels call, kept so the
     * layout callback can replay the label pass after nodes are moved or cloned. EXTRA keys are
     * pruned when their slot is no longer deployed.
     */
    @Volatile private var lastLabels: Map<ControlId, String> = emptyMap()
    @Volatile private var lastSynonyms: Map<String, String> = emptyMap()
    /**
     * EXTRA → source map given to applyLabels; filtered to the deployed EXTRA set on each layout
     * push and emptied on hard reset.
     */
    @Volatile private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()
    /**
     * Title → control map from the last applyExternalCaptions; reapplyCaptions replays only while
     * this or the icon map is non-empty.
     */
    @Volatile private var lastCaptionLabels: Map<String, ControlId> = emptyMap()
    @Volatile private var lastCaptionIcons: Map<String, ControlId> = emptyMap()
    /**
     * Last locale string passed to applyExternalCaptions, replayed as given; the language part is
     * derived again on each replay. The applyLabels log callback also reports it.
     */
    private var lastCaptionLanguage = ""
    /**
     * SVG markup per control from the last caption push; EXTRA keys are pruned when their slot
     * leaves the deployed set and on hard reset.
     */
    @Volatile private var lastCaptionMarkup: Map<ControlId, String> = emptyMap()
    /**
     * Label and icon switches from the last caption push; before the first push they read labels
     * on, icons off.
     */
    @Volatile private var lastShowLabels = true
    @Volatile private var lastShowIcons = false
    /**
     * Optional override of the title → control table used for labels; null selects
     * SpecLabelTargets.controlByTitle.
     */
    @Volatile private var labelTitleMap: Map<String, ControlId>? = null
    /**
     * Optional override of the group title → control table used for presses and layout claims;
     * null selects SpecLayoutGroups.controlByTitle.
     */
    @Volatile private var groupTitleMap: Map<String, ControlId>? = null
    /**
     * Incremented by each applySlotLayouts and by hardSyncAfterReset. A layout callback compares
     * its captured value with this one and returns when a newer push has started, so only the
     * latest layout's repaint runs.
     */
    @Volatile private var layoutGeneration = 0
    /** 当前被按住的控件。 */
    private val pressedControls = LinkedHashSet<ControlId>()
    /**
     * Stock controls that are enabled with a non-zero size in the latest layout. paintAll paints
     * only these stock controls, except while the set is empty, when it paints every stock motion.
     */
    @Volatile private var activeStockPaintIds: Set<ControlId> = emptySet()
    /**
     * EXTRA id → control whose motion and artwork it copies. paintAll skips any EXTRA without an
     * entry here, and clearAllPressed uses it to find a hold sprite for an EXTRA. Refilled per
     * layout push through rememberExtraMotionSource and emptied by hard reset.
     */
    private val lastExtraMotionSource = LinkedHashMap<ControlId, ControlId>()
    /**
     * Sorted keep-set and slot-id signatures of the last logged layout; a layout push logs its
     * diagnostics, and purges with logging, only when one of them changes.
     */
    private var lastDebugKeepSig = ""
    private var lastDebugSlotSig = ""
    /** Sprite effects per control, set through [configureFx]. */
    @Volatile var fxByControl: Map<ControlId, SkinFx> = emptyMap()
    /**
     * Base URL for sprite sheets and scroll-texture sheets; while null, sprite effects do nothing
     * and scroll textures fall back to CSS gradient ribs.
     */
    @Volatile private var fxPackRootUrl: String? = null
    /**
     * Current frame per scroll-sprite control, kept in 0..frames-1.
     */
    private val scrollFrames = LinkedHashMap<ControlId, Int>()
    /**
     * Accumulated rotation in degrees per scroll-sprite control; it is not wrapped, so it keeps
     * growing while scrolling in one direction.
     */
    private val scrollDegrees = LinkedHashMap<ControlId, Float>()
    /**
     * Accumulated scroll-texture shift in pixels per fader. paint captures it once from the value,
     * nudgeScrollTexture adds drag deltas and settleScrollTexture replaces it with the
     * value-derived shift; configureFx empties this map and the two above.
     */
    private val scrollShiftPx = LinkedHashMap<ControlId, Float>()

    /**
     * The new table takes effect on the next applyLabels call; nothing is repainted here. Passing
     * null restores the default table.
     */
    fun setLabelTitleMap(map: Map<String, ControlId>?) {
        labelTitleMap = map
    }

    /**
     * Used by press lookup and layout title mapping on their next call; null restores the default
     * group table.
     */
    fun setGroupTitleMap(map: Map<String, ControlId>?) {
        groupTitleMap = map
    }

    /** 未设置时回退到默认的标题 → 控件表。 */
    private fun activeLabelMap(): Map<String, ControlId> =
        labelTitleMap ?: SpecLabelTargets.controlByTitle

    /**
     * Group title → control table for press feedback and layout claims, falling back to
     * SpecLayoutGroups.controlByTitle when no override is set.
     */
    private fun activeGroupMap(): Map<String, ControlId> =
        groupTitleMap ?: SpecLayoutGroups.controlByTitle

    /** 指向该控件的全部标题，按表内顺序。 */
    private fun titlesForControl(id: ControlId): List<String> =
        activeLabelMap().filter { it.value == id }.keys.toList()

    /**
     * Arguments are stored before the view check so reapplyCaptions, called from the layout
     * callback, can replay them once a page is attached. The label map lists caption titles, the
     * icon map lists titles whose node content is replaced by icon markup, and the markup map
     * holds SVG per control.
     */
    fun applyExternalCaptions(
        titleToId: Map<String, com.galvidex.mobile.preset.ControlId>,
        titleToSymbolId: Map<String, com.galvidex.mobile.preset.ControlId>,
        symbolMarkupByTitle: Map<com.galvidex.mobile.preset.ControlId, String>,
        showKeyLabels: Boolean,
        showKeyIcons: Boolean,
        locale: String,
    ) {
        lastCaptionLanguage = locale
        lastCaptionLabels = titleToId
        lastCaptionIcons = titleToSymbolId
        lastCaptionMarkup = symbolMarkupByTitle
        lastShowLabels = showKeyLabels
        lastShowIcons = showKeyIcons
        // showKeyLabels and showKeyIcons are later written into the script as literal true or
        // false, so each push bakes in the switch state it was called with.
        val page = webView ?: return

        // Only the primary subtag is used, lowercased with the root locale: "zh-CN" gives "zh" and
        // "EN" gives "en".
        val language = locale.substringBefore('-').lowercase(Locale.ROOT)
        // JSONObject.quote yields a quoted, escaped string literal that the script can embed
        // directly.
        val labelName = JSONObject.quote(language)
        // Title → control name objects; JSONObject escapes keys and values, so arbitrary titles
        // can be embedded as object literals.
        val labelJson = JSONObject(titleToId.mapValues { it.value.name })
        // Icon titles. In the page a node with such a title has its content replaced, and its
        // owner is the node's data-pinger-extra id when set, else the mapped control name.
        val iconJson = JSONObject(titleToSymbolId.mapValues { it.value.name })
        // SVG markup for each owner, injected when the node has no baked icon.
        val svgJson = JSONObject(symbolMarkupByTitle.mapKeys { it.key.name })
        // Owners that already have an icon title; their text hosts get no injected icon.
        val injectIconOwners = JSONArray(titleToSymbolId.values.map { it.name }.distinct())

        // The script adds the caption stylesheet once, then visits every captionable titled node.
        // Nodes with data-pinger-text-<lang> attributes get the text for the current language.
        // Icon titles swap their innerHTML for the owner's SVG, saving the original markup first
        // so it can come back. Caption-only nodes without an icon slot or label child follow the
        // label switch. Other nodes become a flex host holding an icon div and a label div; the
        // label follows the label switch and the icon is a baked .ico, an injected SVG or hidden.
        // Tile, row and primary hosts themselves stay visible.
        page.evaluateJavascript(
            """
            (function(){
              var labels=$labelJson, icons=$iconJson, svg=$svgJson;
              var iconOwners={};
              var ownArr=$injectIconOwners;
              for(var oi=0;oi<ownArr.length;oi++) iconOwners[ownArr[oi]]=1;
              if(!document.getElementById('pinger-caption-switches')){
                var style=document.createElement('style');
                style.id='pinger-caption-switches';
                style.textContent=[
                  '[data-pinger-caption-hidden]{visibility:hidden!important}',
                  '.pinger-cap-icon svg{width:100%;height:100%;display:block}'
                ].join('');
                document.head.appendChild(style);
              }
              function setHidden(el, hid){
                if(!el) return;
                if(hid){ el.style.visibility='hidden'; el.style.display='none'; }
                else {
                  el.style.visibility='';
                  if((el.style.display||'')==='none') el.style.display='';
                }
              }
              function ensureInjectHost(node){
                if(node.dataset.pingerCapStruct==='1' || node.dataset.pingerCapStruct==='2') return;
                if(node.querySelector('.lb, .txt, .ico, svg')){
                  node.dataset.pingerCapStruct='2';
                  return;
                }
                var text=(node.textContent||'').trim();
                node.textContent='';
                var ic=document.createElement('div');
                ic.className='pinger-cap-icon';
                ic.style.cssText='display:none;width:42%;height:42%;flex:0 0 auto;line-height:0;';
                var lab=document.createElement('div');
                lab.className='pinger-cap-label';
                lab.textContent=text;
                lab.style.cssText='flex:0 0 auto;text-align:center;';
                node.appendChild(ic);
                node.appendChild(lab);
                node.style.display='flex';
                node.style.flexDirection='column';
                node.style.alignItems='center';
                node.style.justifyContent='center';
                node.style.gap='2px';
                node.dataset.pingerCapStruct='1';
              }
              function paintInjectedIcon(node, owner){
                ensureInjectHost(node);
                var ic=node.querySelector('.pinger-cap-icon');
                if(!ic) return false;
                var art=Object.prototype.hasOwnProperty.call(svg,owner)?svg[owner]:'';
                if(!$showKeyIcons || !art){ setHidden(ic,true); return false; }
                if(ic.dataset.pingerRenderedIcon!==art){
                  ic.innerHTML=art;
                  ic.dataset.pingerRenderedIcon=art;
                  var child=ic.querySelector('svg');
                  if(child){
                    child.style.width='100%';
                    child.style.height='100%';
                    child.style.display='block';
                    if(!child.getAttribute('fill') && !child.style.fill) child.style.fill='currentColor';
                    child.style.color='inherit';
                  }
                }
                ic.style.display='block';
                ic.style.visibility='visible';
                return true;
              }
              // Do NOT match bare .ring / track hosts — their SVG is chrome, not captions.
              var nodes=document.querySelectorAll('.node[title], [title][data-pinger-caption], .tile[title], .row[title], .primary[title]');
              for(var ni=0;ni<nodes.length;ni++){
                var node=nodes[ni];
                var title=node.getAttribute('title')||'';
                if(!title) continue;
                if(node.hasAttribute('data-pinger-text-en') || node.hasAttribute('data-pinger-text-zh') ||
                   node.hasAttribute('data-pinger-text-ja') || node.hasAttribute('data-pinger-text-ko')){
                  var language=$labelName;
                  // Prefer exact language; never fall back across languages (was forcing EN in ZH UI).
                  var localized=node.getAttribute('data-pinger-text-'+language);
                  if(!localized && language.indexOf('zh')===0) localized=node.getAttribute('data-pinger-text-zh');
                  if(!localized && language.indexOf('en')===0) localized=node.getAttribute('data-pinger-text-en');
                  if(!localized && language.indexOf('ja')===0) localized=node.getAttribute('data-pinger-text-ja');
                  if(!localized && language.indexOf('ko')===0) localized=node.getAttribute('data-pinger-text-ko');
                  if(localized){
                    var textHost=node.querySelector('.pinger-cap-label, .lb, .txt') || node;
                    if(textHost.textContent!==localized) textHost.textContent=localized;
                  }
                }
                var isIconTitle=Object.prototype.hasOwnProperty.call(icons,title);
                var isTextTitle=Object.prototype.hasOwnProperty.call(labels,title)||node.hasAttribute('data-pinger-caption');
                if(!isIconTitle && !isTextTitle) continue;
                var owner=node.dataset.pingerExtra || (isIconTitle?icons[title]:labels[title]) || '';
                // Structural fader/knob chrome must never be rewritten as caption hosts.
                if(node.classList && (node.classList.contains('ring') || node.classList.contains('rot-lane'))) continue;
                if(node.querySelector && node.querySelector('.rot-hd, .rot-track, .ring-svg, .ring-hd')) continue;

                if(isIconTitle){
                  var visIcn=$showKeyIcons;
                  node.toggleAttribute('data-pinger-caption-hidden', !visIcn);
                  if(node.dataset.pingerOriginalIcon==null) node.dataset.pingerOriginalIcon=node.innerHTML;
                  var art=Object.prototype.hasOwnProperty.call(svg,owner)?svg[owner]:node.dataset.pingerOriginalIcon;
                  if(node.dataset.pingerRenderedIcon!==art){
                    node.innerHTML=art;
                    node.dataset.pingerRenderedIcon=art;
                    var child=node.querySelector('svg');
                    if(child){child.style.width='100%'; child.style.height='100%';}
                  }
                  continue;
                }

                // Pure caption nodes (values / marks): hide with label switch — never inject hosts.
                var hasIconSlot=!!node.querySelector('svg.ico, .ico, .pinger-cap-icon');
                if(!hasIconSlot && node.hasAttribute('data-pinger-caption') &&
                   !node.querySelector('.lb, .txt, .pinger-cap-label')){
                  setHidden(node, !$showKeyLabels);
                  node.toggleAttribute('data-pinger-caption-hidden', !$showKeyLabels);
                  continue;
                }
                // Text / dual host (Clay text node or WORLD svg.ico + .lb/.txt)
                ensureInjectHost(node);
                // Only explicit icon class — never decorative stage SVG (ring-svg, etc.).
                var bakedSvg=node.querySelector('svg.ico, .ico');
                var lab=node.querySelector('.pinger-cap-label, .lb, .txt');
                var showLab=$showKeyLabels;
                var showIcn=false;
                if(lab) setHidden(lab, !showLab);
                if(bakedSvg){
                  showIcn=$showKeyIcons;
                  setHidden(bakedSvg, !showIcn);
                } else if(owner && !iconOwners[owner]){
                  showIcn=paintInjectedIcon(node, owner);
                } else {
                  var ic2=node.querySelector('.pinger-cap-icon');
                  if(ic2) setHidden(ic2, true);
                }
                // Never hide chrome hosts (tile/row/primary) — only their caption children.
                var isChrome=node.classList && (
                  node.classList.contains('tile') ||
                  node.classList.contains('row') ||
                  node.classList.contains('primary')
                );
                if(!isChrome){
                  node.toggleAttribute('data-pinger-caption-hidden', !(showLab || showIcn));
                } else {
                  node.removeAttribute('data-pinger-caption-hidden');
                }
              }
            })();
        """.trimIndent(),
            null,
        )
    }

    /** Re-push the last caption/icon maps. */
    fun reapplyCaptions() {
        // A replay is skipped while both maps are empty, whatever the stored switches say.
        if (lastCaptionLabels.isEmpty() && lastCaptionIcons.isEmpty()) return
        // Replays the stored arguments unchanged, so nodes a layout pass cloned or restructured
        // get the same language, switches and markup again.
        applyExternalCaptions(
            titleToId = lastCaptionLabels,
            titleToSymbolId = lastCaptionIcons,
            symbolMarkupByTitle = lastCaptionMarkup,
            showKeyLabels = lastShowLabels,
            showKeyIcons = lastShowIcons,
            locale = lastCaptionLanguage,
        )
    }

    /**
     * Binding a view also injects the press transition CSS; ensurePressCss checks a window flag,
     * so it is added once per loaded page.
     */
    fun attach(webView: WebView) {
        this.webView = webView
        ensurePressCss()
    }

    /**
     * Drops press state, shell, geometry signatures and the painted-EXTRA set but keeps values,
     * motions, labels and caption maps, so a later attach followed by a layout push can repaint
     * the previous state.
     */
    fun detach() {
        pressedControls.clear()
        stageShell = null
        lastGeoSig.clear()
        extrasEverPainted.clear()
        webView = null
    }

    /**
     * Hard-sync after a reset.
     *
     * @param current the slots the reset produced
     * @param defaults factory slots
     *
     * Forgets all cached EXTRA state, purges EXTRA DOM and stock layout
     * residue from the page, then re-applies the slot layouts and drops
     * every EXTRA that is not enabled with a non-empty size.
     */
    fun hardSyncAfterReset(current: List<LayoutSlot>, defaults: List<LayoutSlot>) {
        // Invalidate geometry signatures so every slot is reseeded.
        layoutGeneration++
        lastGeoSig.clear()
        // The painted-EXTRA set is emptied together with the signatures, so every EXTRA deployed
        // by the reset layout counts as new.
        extrasEverPainted.clear()
        // Drop cached EXTRA values so ensureSeed reseeds them at rest.
        values.keys.removeAll { it in ControlId.EXTRA_SLOTS }
        // Without a source entry paintAll skips an EXTRA; applySlotLayouts below fills the map
        // again for each EXTRA slot it deploys.
        lastExtraMotionSource.clear()
        lastExtraSources = emptyMap()
        // Drop cached labels and caption markup of EXTRA slots.
        lastLabels = lastLabels.filterKeys { it !in ControlId.EXTRA_SLOTS }
        lastCaptionMarkup = lastCaptionMarkup.filterKeys { it !in ControlId.EXTRA_SLOTS }
        // Forget presses on EXTRA slots.
        pressedControls.removeAll { it in ControlId.EXTRA_SLOTS }
        // EXTRA slots that stay enabled with a non-empty size.
        val keep = current
            .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled && it.w > 0f && it.h > 0f }
            .map { it.controlId }
            .toSet()
        // The script removes every node tagged as an EXTRA face, clone, shadow ghost or host and
        // every pinger-sh- ghost; removes fill and rib nodes only when they carry an EXTRA id;
        // removes any element whose id has an -E1..-E8 suffix followed by its end, a dash or an
        // underscore, such as knob-E3 or rib-E2_a. Then, on every stock host, it clears the layout
        // and press dataset keys, puts back the frozen box from data-pinger-stock-ox/oy/ow/oh and
        // resets transform, visibility and press classes.
        webView?.evaluateJavascript(
            """
            (function(){
              function drop(n){ if(n && n.parentNode) n.parentNode.removeChild(n); }
              function eid(el){
                if(!el) return '';
                if(el.dataset && el.dataset.pingerExtra) return el.dataset.pingerExtra;
                return (el.getAttribute && el.getAttribute('data-pinger-extra')) || '';
              }
              // EXTRA faces / clones / ghosts / EXTRA-scoped fills & ribs only —
              // never drop stock [data-pinger-fill] (that blanked faders on reset).
              document.querySelectorAll(
                '[data-pinger-extra],[data-pinger-clone-of],[data-pinger-sh-ghost],'+
                '[data-pinger-extra-host],.pinger-extra-host,[id^="pinger-sh-"]'
              ).forEach(drop);
              document.querySelectorAll(
                '[data-pinger-fill],[data-pinger-scroll-ribs],[data-pinger-scroll-moving]'
              ).forEach(function(n){ if(eid(n)) drop(n); });
              document.querySelectorAll('[id]').forEach(function(n){
                if(/-E[1-8]($|[-_])/.test(n.id||'')) drop(n);
              });
              // Untagged deep-clone leftovers (lost dataset) still carry clone-of or host class.
              document.querySelectorAll('[data-pinger-clone-of],.pinger-extra-host').forEach(drop);
              document.querySelectorAll('.node, .tile, .row, .ring, .rot-lane, .rot-val, .primary').forEach(function(el){
                if(!el || !el.dataset) return;
                if(el.dataset.pingerExtra || el.dataset.pingerShGhost){ drop(el); return; }
                delete el.dataset.pingerOx;
                delete el.dataset.pingerOy;
                delete el.dataset.pingerOt;
                delete el.dataset.pingerOz;
                delete el.dataset.pingerOw;
                delete el.dataset.pingerOh;
                delete el.dataset.pingerLay;
                delete el.dataset.pingerPressBase;
                delete el.dataset.pingerPf;
                delete el.dataset.pingerGone;
                delete el.dataset.pingerShGhostId;
                delete el.dataset.pingerShDone;
                delete el.dataset.pingerShDrops;
                delete el.dataset.pingerStageAbs;
                delete el.dataset.pingerCap;
                if(el.dataset.pingerStockOx!=null){
                  el.style.left=el.dataset.pingerStockOx+'px';
                  el.style.top=el.dataset.pingerStockOy+'px';
                  var sw=parseFloat(el.dataset.pingerStockOw)||0;
                  var sh=parseFloat(el.dataset.pingerStockOh)||0;
                  if(sw>0) el.style.width=sw+'px';
                  if(sh>0) el.style.height=sh+'px';
                }
                el.style.transform='';
                el.style.display='';
                el.style.visibility='visible';
                el.style.opacity='1';
                el.style.pointerEvents='';
                if(el.classList){
                  el.classList.remove('is-press');
                  el.classList.remove('pinger-press-release');
                }
              });
              return 1;
            })();
            """.trimIndent(),
            null,
        )
        // Relayout right after the purge: with lastGeoSig empty every EXTRA is dirty, and since
        // only the per-layout keys were cleared, births still come from the frozen stock boxes.
        // This increments layoutGeneration once more.
        applySlotLayouts(current, defaults, animate = true)
        // Second purge with the reset's keep set and logging on; it removes EXTRA nodes left
        // outside keep and hides nodes marked gone.
        purgeStaleExtrasNow(keep, debug = true)
    }

    /** Stores the body size and stage offset in CSS pixels and pushes them to the page. */
    fun applyStageShell(bodyCssW: Float, bodyCssH: Float, stageLeft: Float, stageTop: Float) {
        // Stored before injection so applySlotLayouts can re-emit the same body and stage sizing
        // even when no page is attached yet.
        stageShell = StageShell(bodyCssW, bodyCssH, stageLeft, stageTop)
        injectStageShell()
    }

    /**
     * Sizes the page body to the shell and places the `.stage` at the shell
     * offset with its fixed spec size.
     */
    private fun injectStageShell() {
        val page = webView ?: return
        val shell = stageShell ?: return
        // The script makes html and body overflow visible with zero margin, sizes both to the
        // shell, rewrites the viewport meta to width=<body width>, and pins .stage absolutely at
        // the shell offset with the fixed 880×406 size that the layout math uses as SW×SH.
        page.evaluateJavascript(
            """
            (function(){
              var SW=880, SH=406;
              var bw=${shell.bodyCssW}, bh=${shell.bodyCssH};
              var sl=${shell.stageLeft}, st=${shell.stageTop};
              var html=document.documentElement, body=document.body;
              html.style.overflow='visible';
              body.style.overflow='visible';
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
              var stage=document.querySelector('.stage');
              if(stage){
                stage.style.overflow='visible';
                stage.style.position='absolute';
                stage.style.left=sl+'px';
                stage.style.top=st+'px';
                stage.style.width=SW+'px';
                stage.style.height=SH+'px';
                stage.dataset.pingerShell='1';
              }
              return true;
            })();
            """.trimIndent(),
            null,
        )
    }

    /**
     * Injects, once per page, the transitions that `.is-press` and
     * `.pinger-press-release` use.
     */
    private fun ensurePressCss() {
        val page = webView ?: return
        // The window flag lives with the page, so after a reload the style is injected again on
        // the next call. The press transition takes 65 ms; the release uses 125 ms with an
        // overshooting curve, and setSlotPressed removes the release class after 160 ms, once that
        // transition has run.
        page.evaluateJavascript(
            """
            (function(){
              if(window.__pingerPressCss) return true;
              window.__pingerPressCss=1;
              var s=document.createElement('style');
              s.id='pinger-press-css';
              s.textContent=[
                '.stage-layer.is-press,.node.is-press{',
                '  transition:transform 65ms ease, filter 65ms ease !important;',
                '}',
                '.stage-layer.pinger-press-release,.node.pinger-press-release{',
                '  transition:transform 125ms cubic-bezier(.2,.85,.25,1.35), filter 150ms ease !important;',
                '}'
              ].join('');
              (document.head||document.documentElement).appendChild(s);
              return true;
            })();
            """.trimIndent(), null
        )
    }

    /** Seeds the rest value for every control that has no value yet. */
    fun ensureSeed(motions: Map<ControlId, SpecMotion>) {
        // The whole motion map is replaced, while existing values are kept: only ids missing from
        // values get their rest value.
        lastMotions = motions
        motions.forEach { (id, motion) ->
            if (!values.containsKey(id)) {
                values[id] = when (motion) {
                    is SpecMotion.Fader -> motion.restValue
                    is SpecMotion.Knob -> motion.restValue
                }
            }
        }
    }

    /** Moves a control by [delta] and repaints it. Returns the change actually applied (0 when clamped away). */
    fun applyDelta(id: ControlId, delta: Int, motion: SpecMotion, continuous: Boolean): Int {
        // A zero delta stores and repaints nothing; the caller gets 0.
        if (delta == 0) return 0
        val rest = when (motion) {
            is SpecMotion.Fader -> motion.restValue
            is SpecMotion.Knob  -> motion.restValue
        }
        // An unseeded control counts as sitting at its rest value.
        val current = values[id] ?: rest
        // Continuous travel applies the delta unclamped, e.g. 98 + 5 stores 103. Discrete travel
        // clamps the sum to 0..100 and applies only the difference: 98 + 5 gives step 2, and a
        // value of 103 left by earlier continuous travel with delta +1 gives step -3, snapping to
        // 100.
        val step = if (continuous) {
            delta
        } else {
            (current + delta).coerceIn(0, 100) - current
        }
        // Already at the bound in the direction of travel: nothing is stored or painted and 0 is
        // returned.
        if (step == 0) return 0
        val newVal = current + step
        values[id] = newVal
        // Records the last travel mode for paintAll, which wraps a fader value only if it was last
        // moved continuously.
        if (continuous) wrappedFaders.add(id) else wrappedFaders.remove(id)

        // Knobs get the raw value; knobJs turns it into an angle relative to rest and wraps only
        // the displayed number. Faders in continuous mode wrap into 0..99, so 103 paints as 3 and
        // -7 as 93; discrete faders are clamped.
        val painted = when (motion) {
            is SpecMotion.Knob -> newVal
            else -> if (continuous) ((newVal % 100) + 100) % 100 else newVal.coerceIn(0, 100)
        }
        // EXTRA ids paint inside their own clone group, found by data-pinger-extra; stock controls
        // pass null and match untagged nodes.
        val extraScope = if (id in ControlId.EXTRA_SLOTS) id.name else null
        paint(id, painted, motion, extraScope)
        // Returns the applied step, which can differ from delta in discrete mode.
        return step
    }

    /** Sets an absolute level (clamped to 0..100) and repaints. Returns the change applied. */
    fun applyAbsolute(id: ControlId, value: Int, motion: SpecMotion): Int {
        // Clamped target, e.g. 150 becomes 100; knobs are clamped too on this path.
        val target = value.coerceIn(0, 100)
        val rest = when (motion) {
            is SpecMotion.Fader -> motion.restValue
            is SpecMotion.Knob  -> motion.restValue
        }
        val current = values[id] ?: rest
        // Change relative to the stored or rest value; with current 30 and value 150 this returns
        // 70.
        val d = target - current
        if (d == 0) return 0
        values[id] = target
        // An absolute set leaves wrapped mode, so paintAll later paints the stored value as it is.
        wrappedFaders.remove(id)
        val extraScope = if (id in ControlId.EXTRA_SLOTS) id.name else null
        paint(id, target, motion, extraScope)
        return d
    }

    /**
     * Repaints every seeded control from values. Stock controls are filtered by
     * activeStockPaintIds; an EXTRA is painted only when it has a known source in
     * lastExtraMotionSource and, if onlyExtraIds is given, appears there.
     */
    fun paintAll(motions: Map<ControlId, SpecMotion>, onlyExtraIds: Set<ControlId>? = null) {
        // Seeding first gives each motion id a value and replaces lastMotions with this map.
        ensureSeed(motions)
        val activeSet = activeStockPaintIds
        for ((id, motion) in motions) {
            // EXTRA ids are handled in the second loop with their own scope.
            if (id in ControlId.EXTRA_SLOTS) continue
            if (activeSet.isNotEmpty() && id !in activeSet) continue
            val v = values[id] ?: continue
            // Knobs paint raw; faders paint raw when in 0..100 and not last moved continuously,
            // otherwise wrapped, so -7 paints as 93 and a wrapped 100 as 0.
            val painted = if (motion is SpecMotion.Knob || (v in 0..100 && id !in wrappedFaders)) v else ((v % 100) + 100) % 100
            paint(id, painted, motion, null)
        }
        // EXTRA ids come from values rather than from the motion map, so an EXTRA seeded by
        // rememberExtraMotionSource is painted even when motions has no entry for it.
        val gExtraIds = values.keys.filter { it in ControlId.EXTRA_SLOTS }
        for (id in gExtraIds) {
            if (onlyExtraIds != null && id !in onlyExtraIds) continue
            if (id !in lastExtraMotionSource) continue
            val v = values[id] ?: continue
            // An EXTRA uses its own motion if the map has one, else its source control's motion;
            // with neither it is skipped.
            val motion = motions[id] ?: lastExtraMotionSource[id]?.let { motions[it] } ?: continue
            val painted = if (motion is SpecMotion.Knob || (v in 0..100 && id !in wrappedFaders)) v else ((v % 100) + 100) % 100
            // The EXTRA name scopes every lookup in the paint script to that clone group.
            paint(id, painted, motion, id.name)
        }
    }

    /**
     * Removes DOM nodes of EXTRA slots not in [keep] and orphaned shadow rings, then hides
     * nodes marked as gone. Logs the dropped count when [debug] is set.
     */
    private fun purgeStaleExtrasNow(keep: Set<ControlId>, debug: Boolean = false) {
        val wv = webView ?: return
        // Body of a JS object literal, e.g. keep {E1, E3} gives 'E1':1,'E3':1; an empty keep gives
        // an empty object, so every tagged EXTRA node is dropped.
        val keepJs = keep.joinToString(",") { "'${jsEsc(it.name)}':1" }
        // Nodes are collected first and removed afterwards: tagged EXTRA nodes with a blank or
        // unkept id, fills only when they carry an unkept id (untagged stock fills stay), ghosts
        // whose id ends in an unkept -E1..-E8, and stock or untagged ghosts whose face is missing,
        // marked gone or display:none. Every element marked data-pinger-gone=1 then loses its
        // ghost and shadow bookkeeping and is hidden. The script returns the number removed.
        wv.evaluateJavascript(
            """
            (function(){
              var keep={$keepJs};
              function eid(el){
                if(!el) return '';
                if(el.dataset && el.dataset.pingerExtra) return el.dataset.pingerExtra;
                return (el.getAttribute && el.getAttribute('data-pinger-extra')) || '';
              }
              var drop=[];
              function mark(n){ if(n && drop.indexOf(n)<0) drop.push(n); }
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
                // evaluateJavascript delivers the returned count as a string, or null; it is
                // logged only in debug mode.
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
        val wv = webView ?: return
        // Collects ghost, EXTRA and shadow-done nodes with a short summary each (box-shadow cut to
        // 80 characters) and returns them as a JSON string; the log keeps the first 2500
        // characters of the result.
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
        // The source is overwritten on every call, while the value is seeded only once, so a
        // change of source keeps the EXTRA's current value.
        lastExtraMotionSource[extraId] = sourceId
        if (!values.containsKey(extraId)) {
            // The EXTRA's own motion wins over its source's.
            val m = lastMotions[extraId] ?: lastMotions[sourceId]
            values[extraId] = when (m) {
                is SpecMotion.Fader -> m.restValue
                is SpecMotion.Knob -> m.restValue
                null -> 50
            }
        }
    }

    /**
     * Press feedback: sinks and dims the matching chrome nodes, found by group title via
     * [activeGroupMap] or, failing that, by the slot's hit box; also plays or stops a hold sprite.
     */
    fun setSlotPressed(slot: LayoutSlot, def: LayoutSlot?, pressed: Boolean) {
        // Without a view the press is not recorded in pressedControls either, so
        // reapplyPressedAfterLayout cannot restore it later.
        val wv = webView ?: return
        ensurePressCss()
        val targetId = slot.controlId.name
        val extraId = if (slot.controlId in ControlId.EXTRA_SLOTS) slot.controlId.name else null
        // Updated before the script runs, so reapplyPressedAfterLayout and clearAllPressed see the
        // held set even if the page has not painted yet.
        if (pressed) pressedControls.add(slot.controlId) else pressedControls.remove(slot.controlId)
        // Group titles that map to this control or to the control whose motion it follows, as the
        // body of a quoted JS array.
        val groupTitles = activeGroupMap()
            .filterValues { it == slot.controlId || it == slot.motionSourceId() }
            .keys.joinToString(",") { "'${jsEsc(it)}'" }
        // The whole group table as a JS object, used by the geometry fallback to accept nodes
        // whose title maps to this control or its motion source.
        val titleMap = activeGroupMap().entries.joinToString(",") { "'${jsEsc(it.key)}':'${jsEsc(it.value.name)}'" }
        // The script first presses the nodes found by group title, scoped to the EXTRA clone group
        // or to untagged stock nodes. If none is found it falls back to the slot rect, converted
        // from percent to stage pixels, e.g. l=10 and t=50 give 88 px and 203 px: EXTRA slots
        // press every node of their group, stock slots press hosts whose title maps to the control
        // or whose box center lies in the rect. isPressableCap keeps wells, thumbs, fills, ribs
        // and ghosts still.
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
        // Pressing saves the transform without the press suffix in data-pinger-press-base and the
        // filter in data-pinger-pf, then appends translateY(5px) scale(0.981) and
        // brightness(0.84); releasing restores both, deletes the saved keys and drops the release
        // class after 160 ms. The script's result is not read.
        wv.evaluateJavascript(hitJs, null)
        // The hold sprite is looked up on the slot's own control first, then on its motion source.
        val fx = fxByControl[slot.controlId] ?: fxByControl[slot.motionSourceId()]
        // Only hold sprites react to press state; other effect kinds are ignored here.
        if (fx is SkinFx.HoldSprite) setHoldSpritePlaying(slot.controlId, fx, pressed)
    }

    /**
     * Releases every held control at once: the page pass restores each pressed node's saved
     * transform and filter, then the hold sprites of the released controls are stopped.
     */
    fun clearAllPressed() {
        // Copied before clearing so the sprite loop below still knows which controls were held.
        val released = pressedControls.toList()
        pressedControls.clear()
        // With no view the held set is still emptied, while page and sprites are left as they are.
        val view = webView ?: return
        // Matches nodes by the press class or a saved press base, so a node that lost its class
        // still restores. Without a saved base the press suffix is stripped from the current
        // transform with the same pattern setSlotPressed appends. The release class is added for
        // the CSS transition and stays until a later press or layout reset removes it.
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
            // When the control has no effect entry, the effect of its recorded motion source is
            // used, which is how EXTRA clones find theirs.
            val fx = fxByControl[controlId] ?: lastExtraMotionSource[controlId]?.let { fxByControl[it] }
            if (fx is SkinFx.HoldSprite) {
                setHoldSpritePlaying(controlId, fx, false)
            }
        }
    }

    /** Re-apply the pressed state to controls still held after the layout slots change. */
    fun reapplyPressedAfterLayout(slots: List<LayoutSlot>) {
        // Nothing to restore when no control is held.
        if (pressedControls.isEmpty()) return
        val bySlot = slots.associateBy { it.controlId }
        // Iterates over a copy since setSlotPressed writes to the same set.
        for (controlId in pressedControls.toList()) {
            // Held controls absent from the new slots are skipped but stay in the held set.
            val slot = bySlot[controlId] ?: continue
            // The layout script dropped stock nodes' press bases and classes in resetEl, so
            // pressing again composes the press transform on top of the new layout transform.
            setSlotPressed(slot, slot, true)
        }
    }


    /**
     * Installing a new effect set also restarts scroll-sprite frames, sprite rotation and
     * scroll-texture shifts from zero.
     */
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


    /**
     * Zero for a control whose texture has not been painted, nudged or settled yet.
     */
    fun scrollShiftOf(id: ControlId): Float = scrollShiftPx[id] ?: 0f

    /**
     * Adds a drag delta in pixels to the fader's texture shift and repaints only the texture, not
     * thumbs or fill.
     */
    fun nudgeScrollTexture(
        id: ControlId,
        motion: SpecMotion.Fader,
        deltaPx: Float,
        extraScope: String? = null,
    ) {
        // Moves under 0.05 px are ignored, leaving the shift and page untouched.
        if (abs(deltaPx) < 0.05f) return
        // Faders without a scroll texture neither store a shift nor paint.
        val texture = motion.resolvedScrollTexture() ?: return
        // The shift accumulates without wrapping; the page takes it modulo the rib pitch.
        val next = (scrollShiftPx[id] ?: 0f) + deltaPx
        scrollShiftPx[id] = next
        // A given scope wins; otherwise EXTRA ids scope to themselves and stock ids use null.
        val scope =
            extraScope ?: if (id in ControlId.EXTRA_SLOTS) {
                id.name
            } else {
                null
            }
        // The shift is stored even when no view is attached.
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
        // Shift derived from the distance to rest, e.g. value 60, rest 50 and 2 px per unit give
        // 20 px; this replaces any nudged shift.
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

    /**
     * Starts or stops a frame loop on the first untagged stock node matching one of the effect's
     * titles, so EXTRA clones do not get the sprite.
     */
    fun setHoldSpritePlaying(
        id: ControlId,
        fx: SkinFx.HoldSprite,
        playing: Boolean,
    ) {
        val view = webView ?: return
        // No pack root, or a sheet path resolveFxUrl rejects, means no sprite.
        val packRoot = fxPackRootUrl ?: return
        val sheetUrl = resolveFxUrl(packRoot, fx.sheet) ?: return
        val titles = fx.titles.joinToString(",") { "'${it.jsEsc()}'" }
        // Per-key state lives in window.__pingerFx, so frame and timer survive between calls; any
        // running interval is cleared first, so repeated play calls restart rather than stack.
        // Playing saves the node's own background once, shows the current frame and ticks every
        // max(16, floor(1000/fps)) ms, e.g. 12 fps gives 83 ms, re-finding the node on each tick.
        // The sheet is stretched to frames×100% along its axis and frame f sits at
        // f/(frames-1)×100%, e.g. frame 2 of 4 at 66.67%. Stopping restores the saved background
        // and resets the frame to 0.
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

    /**
     * Advances a scroll sprite by whole ticks: the frame index wraps, the rotation angle
     * accumulates, and both are written onto stock nodes only.
     */
    fun applyScrollSpriteDelta(
        id: ControlId,
        delta: Int,
        fx: SkinFx.ScrollSprite,
    ) {
        // A zero delta changes nothing.
        if (delta == 0) return
        val view = webView ?: return
        val packRoot = fxPackRootUrl ?: return
        val sheetUrl = resolveFxUrl(packRoot, fx.sheet) ?: return
        // Frames start at 0 for a control not scrolled since the last configureFx.
        val currentFrame = scrollFrames[id] ?: 0
        val framesScrolled = delta * fx.framesPerTick
        // Wraps into 0..frames-1 for negative sums too: with 8 frames, frame 1 and a move of -3
        // frames give -2, then (-2 % 8 + 8) % 8 = 6.
        val nextFrame = ((currentFrame + framesScrolled) % fx.frames + fx.frames) % fx.frames
        scrollFrames[id] = nextFrame
        val currentDeg = scrollDegrees[id] ?: 0f
        // Degrees are not wrapped; CSS rotate accepts any angle.
        val nextDeg = currentDeg + delta * fx.degreesPerTick
        scrollDegrees[id] = nextDeg
        val titles = fx.titles.joinToString(",") { "'${it.jsEsc()}'" }
        val rotateTitles = fx.rotateTitles.joinToString(",") { "'${it.jsEsc()}'" }
        // For each sprite title the script sets the sheet, its size and the frame position as
        // setHoldSpritePlaying does. For each rotate title it removes every rotate(...) from the
        // inline transform and appends the new angle, keeping other transform parts and rotating
        // about the box center. Missing and EXTRA-tagged nodes are skipped.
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
        // Surrounding whitespace and leading slashes are stripped so the path hangs under the pack
        // root: "/fx/a.png" becomes "fx/a.png".
        val trimmed = relative.trim().trimStart('/')
        // Any ".." substring rejects the path, including names such as "a..b.png".
        if (trimmed.isEmpty() || trimmed.contains("..")) return null
        // Trailing slashes on the root are trimmed and one is added, so "root" and "root/" both
        // join as "root/fx/a.png".
        val base = packRoot.trimEnd('/') + "/"
        // Apostrophes are percent-encoded and jsEsc then escapes backslashes and double quotes, so
        // callers can embed the result in a single-quoted JS string and inside url("…").
        return (base + trimmed).replace("'", "%27").jsEsc()
    }

    /**
     * Writes each control's label into its title nodes, then rewrites other captions through the
     * synonym map and re-glues captions to their bodies. Stock labels go to the first untagged
     * node with the title; EXTRA labels go to the same titles inside that EXTRA's clone group.
     */
    fun applyLabels(
        labels: Map<ControlId, String>,
        globalSynonyms: Map<String, String>,
        extraSources: Map<ControlId, ControlId>,
    ) {
        // Stored before the view check so the layout callback can replay the last labels after a
        // layout push.
        lastLabels = labels
        lastSynonyms = globalSynonyms
        lastExtraSources = extraSources
        val web = webView ?: return
        // Every title written by a label; the synonym pass skips these.
        val owned = mutableSetOf<String>()
        val sb = StringBuilder()
        for ((control, raw) in labels) {
            // Captions are cut to 12 characters before escaping, e.g. "Screenshot Tool" becomes
            // "Screenshot T".
            val short = jsEsc(raw.take(12))
            if (control in ControlId.EXTRA_SLOTS) {
                // EXTRA slots take their titles from the control they duplicate; without a
                // known source the label is skipped.
                val source = extraSources[control] ?: lastExtraMotionSource[control] ?: continue
                // Titles come from the source control in table order; setExtra only touches nodes
                // inside this EXTRA's clone group.
                for (t in titlesForControl(source)) {
                    owned.add(t)
                    sb.append("setExtra('").append(jsEsc(control.name)).append("','").append(jsEsc(t)).append("','").append(short).append("');")
                }
                continue
            }
            // A control with no title in the active label table contributes nothing.
            for (t in titlesForControl(control)) {
                owned.add(t)
                sb.append("setStock('").append(jsEsc(t)).append("','").append(short).append("');")
            }
        }
        // Titles written by a binding are excluded from the synonym pass below.
        val ownedJs = owned.joinToString(",") { "'${jsEsc(it)}'" }
        // Named receiver for the string templates below, which call the private jsEsc helpers.
        val bridge = this
        // Synonym values are cut to 12 characters like labels; keys are only escaped.
        val synPairs = globalSynonyms.entries.joinToString(",") { "'${bridge.jsEsc(it.key)}':'${bridge.jsEsc(it.value.take(12))}'" }
        // In the page, setCaption skips nodes with data-pinger-text-en (the caption pass sets
        // those), writes into a .pinger-cap-label, .lb, .txt or .node.text child when one exists,
        // and otherwise writes only into a leaf node, so icon children survive. The synonym pass
        // visits captionable nodes whose title no label owns: an exact match on
        // whitespace-collapsed or raw text replaces the whole text, else keys of two or more
        // characters are replaced as substrings, longest first, so map {ab: X, abc: Y} turns
        // "abcd" into "Yd". Captions are then re-glued and up to 12 caption samples are gathered
        // for diagnostics.
        val script = """
            (function(){
              function setCaption(el,s){
                if(!el || el.hasAttribute('data-pinger-text-en')) return;
                // Prefer injected/WORLD caption slots — never wipe sibling SVG/icon children.
                var cap=el.querySelector && el.querySelector('.pinger-cap-label, .lb, .txt, .node.text');
                if(cap){ cap.textContent=s; return; }
                if(el.children && el.children.length) return;
                el.textContent=s;
              }
              function setStock(t,s){
                var all=document.querySelectorAll('[title="'+t+'"]');
                for(var i=0;i<all.length;i++){
                  if(!all[i].dataset || !all[i].dataset.pingerExtra){
                    setCaption(all[i],s);
                    break;
                  }
                }
              }
              function setExtra(eid,t,s){
                var nodes=document.querySelectorAll('[data-pinger-extra="'+eid+'"]');
                for(var i=0;i<nodes.length;i++){
                  if((nodes[i].getAttribute('title')||'')===t) setCaption(nodes[i],s);
                }
              }
              $sb
              var owned=[$ownedJs];
              var ownedSet={};
              for(var oi=0;oi<owned.length;oi++) ownedSet[owned[oi]]=1;
              var map={$synPairs};
              function captionTargets(root){
                var out=[];
                if(!root) return out;
                var caps=root.querySelectorAll ? root.querySelectorAll('.pinger-cap-label, .lb, .txt, .node.text') : [];
                for(var ci=0;ci<caps.length;ci++) out.push(caps[ci]);
                // Leaf text hosts (no structured caption child).
                if(out.length===0 && !(root.children && root.children.length)) out.push(root);
                return out;
              }
              function applySynonymText(el){
                if(!el) return;
                if(el.hasAttribute && (el.hasAttribute('data-pinger-text-en') ||
                    el.hasAttribute('data-pinger-text-zh') ||
                    el.hasAttribute('data-pinger-text-ja') ||
                    el.hasAttribute('data-pinger-text-ko'))) return;
                var raw=(el.textContent||'').trim();
                if(!raw) return;
                var t=raw.replace(/\s+/g,' ');
                if(map[t]){ el.textContent=map[t]; return; }
                if(map[raw]){ el.textContent=map[raw]; return; }
                var out=raw;
                var keys=Object.keys(map).sort(function(a,b){return b.length-a.length;});
                for(var ki=0;ki<keys.length;ki++){
                  var k=keys[ki];
                  // Avoid 1-char keys ("上") mangling mixed bilingual leftovers.
                  if(k.length>=2 && out.indexOf(k)>=0){
                    out=out.split(k).join(map[k]);
                  }
                }
                if(out!==raw) el.textContent=out;
              }
              var nodes=document.querySelectorAll('.node.text, .node[title], .tile[title], .row[title], .primary[title], [title][data-pinger-caption]');
              for(var i=0;i<nodes.length;i++){
                var el=nodes[i];
                if(!el) continue;
                var title=el.getAttribute('title')||'';
                // Binding-owned captions must not be rewritten by synonym partials.
                if(ownedSet[title]) continue;
                var targets=captionTargets(el);
                for(var ti=0;ti<targets.length;ti++) applySynonymText(targets[ti]);
              }
              ${bridge.captionRecenterJsExpr()};
              // #region agent log
              var sample=[];
              document.querySelectorAll('.pinger-cap-label, .lb, .txt, .node.text').forEach(function(n){
                if(sample.length>=12) return;
                var tx=(n.textContent||'').trim();
                if(!tx) return;
                var hasCjk=/[\u4e00-\u9fff]/.test(tx);
                var hasLat=/[A-Za-z]{2,}/.test(tx);
                sample.push({t:tx.slice(0,24),cjk:hasCjk?1:0,lat:hasLat?1:0,
                  title:(n.closest('[title]')&&n.closest('[title]').getAttribute('title'))||n.getAttribute('title')||''});
              });
              try{fetch('http://127.0.0.1:7735/ingest/b44dce03-8a65-42d1-af3d-e95b63e92ec8',{method:'POST',headers:{'Content-Type':'application/json','X-Debug-Session-Id':'19d661'},body:JSON.stringify({sessionId:'19d661',runId:'label-i18n',hypothesisId:'L2',location:'applyLabels',message:'caption-sample',data:{sample:sample,owned:owned.length,synKeys:Object.keys(map).length},timestamp:Date.now()})}).catch(function(){});}catch(e){}
              // #endregion
            })();
        """.trimIndent()
        // The callback only logs counts, the caption locale and the first 200 characters of the
        // script result.
        web.evaluateJavascript(script) { raw ->
            DebugAgentLog.log(
                "L2",
                "SpecHtmlMotion.applyLabels:callback",
                "labels-applied",
                mapOf(
                    "labelCount" to labels.size,
                    "synonymCount" to globalSynonyms.size,
                    "locale" to bridge.lastCaptionLanguage,
                    "raw" to (raw?.take(200) ?: "null"),
                ),
                "label-i18n",
            )
        }
    }

    /**
     * Self-invoking script that hides English décor captions, glues each caption onto its body
     * (stock nodes and every EXTRA clone group) and lays out the N/S/W/E captions of cross groups.
     */
    private fun captionRecenterJsExpr(): String {
        // Named receiver for jsEsc in the templates that embed the constant title tables.
        val bridge = this
        // Returned without a trailing semicolon; callers add one. Text nodes whose titles match
        // the hiding patterns are hidden and marked gone. glueCap gives a caption its body's
        // inline left, top, width, height and transform with the origin at the box center, and
        // skips gone or zero-sized bodies. Pairs are glued for stock nodes first, then once per
        // EXTRA group. For a cross group whose first found body carries rotate or scale, the arms
        // only get flex centering; otherwise they are placed inside the union box of the bodies.
        return """
            (function(){
              document.querySelectorAll('.node.text').forEach(function(el){
                var title=el.getAttribute('title')||'';
                var raw=(el.textContent||'').trim();
                // Hide EN décor + Brutal T1 subtitle 牌副 (not the 牌 MOVE body title).
                if(/英$/.test(title) || /(画笔|橡皮|填充|吸管|动作\d)英/.test(title) ||
                   title==='牌副' || title==='牌副英' ||
                   (/MOVE/i.test(raw) && /英|副/.test(title))){
                  el.style.visibility='hidden';
                  el.style.display='none';
                  if(el.dataset) el.dataset.pingerGone='1';
                }
              });
              function px(v){ return parseFloat(String(v||'0').replace('px',''))||0; }
              function isGone(el){
                if(!el) return true;
                if(el.dataset && el.dataset.pingerGone==='1') return true;
                return (el.style.display||'')==='none';
              }
              function hasLayXform(el){
                if(!el) return false;
                var tr=el.style.transform||'';
                if(!tr || tr==='none') return false;
                return /rotate\(|scale\(/.test(tr);
              }
              // Glue caption to body with identical box + origin so rotate/scale stay locked.
              function glueCap(cap, body){
                if(!cap||!body) return false;
                // Never resurrect captions/bodies hidden after key delete.
                if(isGone(cap) || isGone(body)) return false;
                if(cap.dataset && cap.dataset.pingerGone==='1') return false;
                if(body.dataset && body.dataset.pingerGone==='1') return false;
                var bl=px(body.style.left), bt=px(body.style.top);
                var bw=px(body.style.width), bh=px(body.style.height);
                if(bw<=0||bh<=0) return false;
                cap.style.left=bl+'px';
                cap.style.top=bt+'px';
                cap.style.width=bw+'px';
                cap.style.height=bh+'px';
                cap.style.display='flex';
                cap.style.justifyContent='center';
                cap.style.alignItems='center';
                cap.style.textAlign='center';
                cap.style.visibility='visible';
                cap.style.opacity='1';
                cap.style.pointerEvents='none';
                cap.style.transformOrigin=(bw/2)+'px '+(bh/2)+'px';
                cap.style.transform=body.style.transform||'';
                if(body.dataset && body.dataset.pingerLay){
                  cap.dataset.pingerLay=body.dataset.pingerLay;
                }
                return true;
              }
              function flexOnly(cap){
                if(!cap || isGone(cap)) return false;
                cap.style.display='flex';
                cap.style.justifyContent='center';
                cap.style.alignItems='center';
                cap.style.textAlign='center';
                cap.style.visibility='visible';
                cap.style.pointerEvents='none';
                return true;
              }
              function findScoped(title, extraId){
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
              var pairs=[${CAPTION_CENTER_PAIRS.joinToString(",") { "['${bridge.jsEsc(it.first)}','${bridge.jsEsc(it.second)}']" }}];
              function centerPairs(extraId){
                for(var pi=0;pi<pairs.length;pi++){
                  var cap=findScoped(pairs[pi][0], extraId);
                  var body=findScoped(pairs[pi][1], extraId);
                  if(!cap||!body) continue;
                  glueCap(cap, body);
                }
              }
              centerPairs(null);
              // EXTRA clones: same cap→body pairs scoped to each clone group.
              var extraIds={};
              document.querySelectorAll('[data-pinger-extra]').forEach(function(n){
                if(n.dataset && n.dataset.pingerExtra) extraIds[n.dataset.pingerExtra]=1;
              });
              Object.keys(extraIds).forEach(function(eid){ centerPairs(eid); });
              // Cross / D-pad: when the well is layout-transformed, keep applyToEl positions
              // (AABB arm math would detach labels under rotate). Otherwise place N/S/W/E cells.
              var crosses=[${CROSS_CAPTION_GROUPS.joinToString(",") { g ->
                  "{bodies:[${g.bodies.joinToString(",") { "'${bridge.jsEsc(it)}'" }}],up:'${bridge.jsEsc(g.up)}',down:'${bridge.jsEsc(g.down)}',left:'${bridge.jsEsc(g.left)}',right:'${bridge.jsEsc(g.right)}'}"
              }}];
              for(var ci=0;ci<crosses.length;ci++){
                var g=crosses[ci];
                var ref=null, found=0;
                for(var bi=0;bi<g.bodies.length;bi++){
                  var b=document.querySelector('[title="'+g.bodies[bi]+'"]');
                  if(!b) continue;
                  found++;
                  if(!ref) ref=b;
                }
                if(found===0) continue;
                var armTitles=[g.up,g.down,g.left,g.right];
                if(hasLayXform(ref)){
                  for(var ai=0;ai<armTitles.length;ai++){
                    flexOnly(document.querySelector('[title="'+armTitles[ai]+'"]'));
                  }
                  continue;
                }
                var L=1e9,T=1e9,R=-1e9,B=-1e9;
                for(var bi2=0;bi2<g.bodies.length;bi2++){
                  var b2=document.querySelector('[title="'+g.bodies[bi2]+'"]');
                  if(!b2) continue;
                  var bl=px(b2.style.left), bt=px(b2.style.top);
                  var bw=px(b2.style.width), bh=px(b2.style.height);
                  if(bw<=0||bh<=0) continue;
                  L=Math.min(L,bl); T=Math.min(T,bt); R=Math.max(R,bl+bw); B=Math.max(B,bt+bh);
                }
                if(R<=L||B<=T) continue;
                var W=R-L, H=B-T;
                var armW=Math.max(28, Math.min(W*0.42, H*0.42));
                var armH=Math.max(16, Math.min(H*0.28, 28));
                var sideW=Math.max(28, Math.min(W*0.34, 56));
                var sideH=Math.max(16, Math.min(H*0.28, 28));
                var cx=(L+R)/2, cy=(T+B)/2;
                var arms=[
                  [g.up, cx-armW/2, T+H*0.06, armW, armH],
                  [g.down, cx-armW/2, B-H*0.06-armH, armW, armH],
                  [g.left, L+W*0.04, cy-sideH/2, sideW, sideH],
                  [g.right, R-W*0.04-sideW, cy-sideH/2, sideW, sideH]
                ];
                for(var ai2=0;ai2<arms.length;ai2++){
                  var a=arms[ai2];
                  var cel=document.querySelector('[title="'+a[0]+'"]');
                  if(!cel) continue;
                  cel.style.left=a[1]+'px';
                  cel.style.top=a[2]+'px';
                  cel.style.width=a[3]+'px';
                  cel.style.height=a[4]+'px';
                  cel.style.transform='none';
                  flexOnly(cel);
                }
              }
            })()
        """.trimIndent()
    }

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
    fun applySlotLayouts(current: List<LayoutSlot>, defaults: List<LayoutSlot>, animate: Boolean = true) {
        // Without a view nothing is pushed, the generation is not advanced and no cached state is
        // pruned.
        val wv = webView ?: return
        // Monotonic layout generation lets the callback ignore superseded pushes.
        val gen = ++layoutGeneration
        // While a drag is in flight (animate=false) the script removes shadow
        // ghosts instead of repainting them.
        val hideShadows = !animate
        // Factory slots by control; stock slots without a default, and EXTRAs whose source has no
        // default, are left out of the layout script.
        val defaultsById = defaults.associateBy { it.controlId }
        // Deployed EXTRAs only — disabled rows must not retain a dead clone.
        val keepExtras = current
            .filter { it.controlId in ControlId.EXTRA_SLOTS && it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId }

        // Stock slots that count as deployed; published as activeStockPaintIds so value paints
        // skip controls this layout hides.
        val stockKeep = current
            .filter { it.controlId !in ControlId.EXTRA_SLOTS && it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId }
        activeStockPaintIds = stockKeep
        // Stable debug signatures: log only when the keep set or slot id list changes.
        val entrySig = keepExtras.map { it.name }.sorted().joinToString(",")
        // Diagnostics and a logged purge happen only when the sorted keep set or sorted slot id
        // list differs from the last logged push, so drag ticks with unchanged sets stay quiet.
        val slotsSig = current.map { it.controlId.name }.sorted().joinToString(",")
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
        // Sources of undeployed EXTRAs are forgotten; paintAll then skips those EXTRAs until they
        // are deployed and remembered again.
        lastExtraMotionSource.keys.filter { it !in keepExtras }.forEach { lastExtraMotionSource.remove(it) }
        // Labels and caption markup keep stock keys and deployed EXTRA keys only, so replays skip
        // dropped clones.
        lastLabels = lastLabels.filterKeys { it !in ControlId.EXTRA_SLOTS || it in keepExtras }
        lastExtraSources = lastExtraSources.filterKeys { it in keepExtras }
        lastCaptionMarkup = lastCaptionMarkup.filterKeys { it !in ControlId.EXTRA_SLOTS || it in keepExtras }
        // Presses on dropped EXTRAs are forgotten so reapplyPressedAfterLayout does not press them
        // again.
        pressedControls.removeAll { it in ControlId.EXTRA_SLOTS && it !in keepExtras }

        // Native-side purge of stale extras alongside the script's own purge.
        purgeStaleExtrasNow(keepExtras, wantEntryDiag)

        // Forget geometry signatures of slots that are gone or disabled.
        val sigKeep = current
            .filter { it.enabled && it.w > 0f && it.h > 0f }
            .mapTo(mutableSetOf()) { it.controlId.name }
        // Signatures of anything no longer deployed are dropped, so a redeployed EXTRA starts
        // dirty.
        val dead = lastGeoSig.keys.filterNot { it in sigKeep }
        dead.forEach { lastGeoSig.remove(it) }
        // One object per deployed stock slot, rects in percent of the 880×406 stage. The page
        // places each node of a moved slot rigidly: sx = w/dw×s and sy = h/dh×s, the node's birth
        // center is offset from the default center, scaled, rotated by r and added to the live
        // center, and the node gets scale(sx,sy) rotate(r) about its own center. A default 10×10
        // at 0,0 moved to 50,0 at 20×10 gives sx 2, so a node centred on the old slot lands with
        // left 528 minus half its width. z-index becomes 100 + z×1000 + slot index×10.
        val layoutsJs = current.mapNotNull { slot ->
            if (slot.controlId in ControlId.EXTRA_SLOTS) return@mapNotNull null
            val def = defaultsById[slot.controlId] ?: return@mapNotNull null
            // Disabled or zero-sized stock slots are not sent; the page then hides their nodes as
            // mapped to a control with no slot.
            if (slot.w <= 0f || slot.h <= 0f || !slot.enabled) return@mapNotNull null
            // moved is true when the slot differs from its default rect or either side has a scale
            // other than 1 or a rotation other than 0. A slot at its default with scale 1 and
            // rotation 0 sends moved:false, and its nodes keep their page position and only get
            // z-index, visibility and the layout stamp.
            val moved = slot.l != def.l || slot.t != def.t ||
                slot.w != def.w || slot.h != def.h || slot.scale != 1f || slot.rotationDeg != 0f ||
                def.scale != 1f || def.rotationDeg != 0f
            // Stock signatures are recorded, but stock entries are sent with dirty:true regardless
            // and re-applied on every push.
            val sig = "${slot.controlId.name}|${slot.l}|${slot.t}|${slot.w}|${slot.h}|" +
                "${slot.scale}|${slot.rotationDeg}|${slot.zIndex}"
            lastGeoSig[slot.controlId.name] = sig
            // Carry live scale/rotation/z so paint can express the rigid group
            // transform + band ordering, not just the rect.
            """{id:'${slot.controlId.name}',dl:${def.l},dt:${def.t},dw:${def.w},dh:${def.h},l:${slot.l},t:${slot.t},w:${slot.w},h:${slot.h},s:${slot.scale},r:${slot.rotationDeg},z:${slot.zIndex},moved:$moved,dirty:true}"""
        }.joinToString(",")
        // Title → control name object for the page. A stock node maps to a control by exact title
        // or, failing that, by its stem, the text before the first middle dot (U+00B7), kept only
        // when every table title with that stem names the same control: A·x and A·y both mapping
        // to K give stem A → K, while a stem shared by two controls maps to nothing. Nodes mapped
        // to a sent slot are claimed by it; nodes mapped to a control without a sent slot, and
        // titled nodes mapping to nothing outside a short décor list, are hidden and marked gone.
        val titleMapJs = activeGroupMap().entries.joinToString(",") { (title, id) ->
            "'${jsEsc(title)}':'${id.name}'"
        }
        // EXTRA ids whose geometry changed since the last push.
        val dirtyExtraIds = mutableSetOf<ControlId>()
        // EXTRA ControlIds deploy a clone of their source stock control; resolve
        // the source per slot.
        val extrasJs = current.mapNotNull { slot ->
            if (slot.controlId !in ControlId.EXTRA_SLOTS) return@mapNotNull null
            // EXTRA slots must be enabled with a positive size to be sent.
            if (slot.w <= 0f || slot.h <= 0f || !slot.enabled) return@mapNotNull null
            // An explicit cloneOf wins; otherwise resolveCloneSource picks the source from the
            // defaults, and without one the EXTRA is not sent.
            val src = slot.cloneOf ?: resolveCloneSource(slot, defaults) ?: return@mapNotNull null
            // Remembered before the default check, so paintAll knows the source even when the
            // source has no factory slot and the EXTRA itself is not sent.
            rememberExtraMotionSource(slot.controlId, src)
            // Default rect of the source control: the clone starts at the source's stock box and
            // is mapped from that rect onto the EXTRA rect.
            val def = defaultsById[src] ?: return@mapNotNull null
            val sig = "${slot.controlId.name}|${src.name}|${slot.l}|${slot.t}|${slot.w}|${slot.h}|" +
                "${slot.scale}|${slot.rotationDeg}|${slot.zIndex}"
            // Dirty when the signature differs from the previous push, including a first push; a
            // changed source changes the signature too.
            val dirty = lastGeoSig[slot.controlId.name] != sig
            lastGeoSig[slot.controlId.name] = sig
            // In the page a clean EXTRA that already has clone roots and is not rebuilt stays
            // where it is; a dirty one is placed again. The callback of a drag push repaints
            // values only for these dirty ids.
            if (dirty) dirtyExtraIds += slot.controlId
            """{id:'${slot.controlId.name}',src:'${src.name}',dl:${def.l},dt:${def.t},dw:${def.w},dh:${def.h},l:${slot.l},t:${slot.t},w:${slot.w},h:${slot.h},s:${slot.scale},r:${slot.rotationDeg},z:${slot.zIndex},dirty:$dirty}"""
        }.joinToString(",")
        // Painted-EXTRA set trimmed to the EXTRAs this push deploys.
        extrasEverPainted.retainAll(keepExtras)
        // keepExtras in the page: tagged EXTRA nodes, ghosts and fills whose id is not in it are
        // removed before and after the layout, by the same rules as purgeStaleExtrasNow.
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
        // Both shell fragments are empty when no shell is known, leaving the page's own body and
        // stage size in place; the stage fragment runs only when a .stage element exists.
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
        // The script runs in this order: overflow and shell sizing; purge of unkept EXTRA nodes;
        // removal of shadow ghosts on drag pushes; collecting stock hosts (skipping clones,
        // ghosts, ribs and fills) and resetting each to its saved position, z-index and unpressed
        // state; freezing each stock host's first non-empty box into data-pinger-stock-*; pinning
        // all .row hosts to stage-absolute boxes before anything is hidden; claiming and hiding;
        // placing claimed nodes; showing or hiding fills with their control; cloning and placing
        // EXTRAs; re-gluing captions; a second purge; hiding gone nodes. It returns the
        // comma-joined sources that could not be cloned.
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
        // The callback drops stale results by generation, then repaints through
        // applySlotLayoutsCallback; the failed-clone bookkeeping below runs only for animated
        // pushes.
        wv.evaluateJavascript(js) { given ->
            // Drop callbacks of superseded layout pushes.
            if (gen != layoutGeneration) return@evaluateJavascript
            // Repaint motions, labels, captions and presses onto the new layout.
            applySlotLayoutsCallback(gen, this, animate, keepExtras, wantEntryDiag, dirtyExtraIds, current, wv, given)
            // Skip the failed-clone bookkeeping on drag-tick paints.
            if (!animate) return@evaluateJavascript
            // The script's string arrives wrapped in double quotes, so trimming them yields the
            // comma list, e.g. a quoted L1,K2 becomes L1,K2; an empty or null result becomes an
            // empty string.
            val failed = given?.trim('"')?.takeIf { it.isNotEmpty() && it != "null" } ?: ""
            val failList = failed.split(',').filter { it.isNotEmpty() }
            // Remember EXTRA ids whose geometry changed in this push.
            extrasEverPainted += dirtyExtraIds
            // Logged on diagnostic pushes or whenever a clone source was missing.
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

    /**
     * Repaints state onto a finished layout. paintAfter is the push's animate flag, keep its
     * deployed EXTRA set, keepOnly the EXTRAs whose geometry changed, and failedRaw the script
     * result. An animated push repaints all deployed EXTRAs, labels, captions and held presses; a
     * drag push repaints stock values and the dirty EXTRAs only. Both purge EXTRA nodes outside
     * keep and may show a toast naming the first source that could not be cloned.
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
                                    // Stock values are repainted for every active stock control;
                                    // EXTRA values only for ids in keep.
                                    bridge.paintAll(bridge.lastMotions, keep)
                                    bridge.extrasEverPainted.addAll(keep)
                                }
                                // Purge, with logging when diagnostics are on, before labels and
                                // captions run.
                                bridge.purgeStaleExtrasNow(keep, debug)
                                // Labels are replayed only when some have been stored.
                                if (bridge.lastLabels.isNotEmpty()) bridge.applyLabels(bridge.lastLabels, bridge.lastSynonyms, bridge.lastExtraSources)
                                bridge.reapplyCaptions()
                                // A final quiet purge after labels and captions, removing any
                                // EXTRA-tagged node outside keep that the passes in between left
                                // or created.
                                bridge.purgeStaleExtrasNow(keep, false)
                            } else {
                                if (bridge.lastMotions.isNotEmpty()) {
                                    // During drag only EXTRAs whose geometry changed get their
                                    // values repainted; labels, captions and presses are not
                                    // replayed.
                                    bridge.paintAll(bridge.lastMotions, keepOnly)
                                    bridge.extrasEverPainted.addAll(keepOnly)
                                }
                                bridge.purgeStaleExtrasNow(keep, false)
                            }
                            // #region agent log
                            if (debug) {
                                // The DOM inventory is dumped only for animated pushes with
                                // diagnostics on.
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
                            // The toast names only the first failed source, or "?" when that entry
                            // is blank; it appears for drag pushes too.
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
        // Paints one control from a value the caller has prepared (wrapped or clamped for faders,
        // raw for knobs); nothing happens without a view.
        val wv = webView ?: return
        val script =
            when (motion) {
                // Knobs titled "22 ..." drive the world zoom.
                is SpecMotion.Knob -> {
                    // Only knobs with a rotate title starting with "22 " map to the world zoom
                    // hook; the value is clamped to 0..200, and the call does nothing when the
                    // page has not defined the hook.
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
                    // Fader value 75 gives 0.75 × 180 − 90 = 45 degrees, 0 gives −90 and 100 gives
                    // 90; the result is truncated to an Int.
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
            // Stock world controls only call the hook and skip the HTML paint; EXTRA clones of
            // them fall through and paint their cloned nodes like any fader or knob.
            wv.evaluateJavascript(script, null)
            return
        }
        val js =
            when (motion) {
                is SpecMotion.Fader -> {
                    // The scroll shift is captured on the first paint from the rest value (see scrollShiftPx).
                    val tex = motion.resolvedScrollTexture()
                    // E.g. value 60, rest 50 and 1.5 px per unit store 15 px; later paints reuse
                    // the stored shift, which only nudge and settle change.
                    if (tex != null && id !in scrollShiftPx) {
                        scrollShiftPx[id] = (value - motion.restValue) * tex.pxPerUnit
                    }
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

    /**
     * Builds the fader paint script: thumbs first, then fill, value text and scroll texture, all
     * scoped to the EXTRA group when extraScope is set.
     */
    private fun faderJs(
        motion: SpecMotion.Fader,
        value: Int,
        scrollShift: Float,
        extraScope: String? = null,
    ): String {
        // Fraction of travel, e.g. value 25 gives 0.25; thumbs and fill interpolate with it.
        val t = value / 100f
        val extra = extraScope?.let { "'${jsEsc(it)}'" } ?: "null"
        val thumbsJs = motion.thumbTitles.joinToString(",") { "'${jsEsc(it)}'" }
        // Replaces the first run of digits in the value caption, e.g. "Vol 40%" at value 65
        // becomes "Vol 65%"; a caption without digits is replaced by the number.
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
        // fillJs returns bare statements that use return, hence the wrapper; they read track,
        // thumbs, lay, px and applyLay from this script's scope.
        val fillJs = motion.fill?.let { fillJs(it, t) }
        // Wrapped in its own function scope.
        val fillBlock = fillJs?.let { "(function(){ $it })();" } ?: ""
        // Scroll texture translated by the shift captured in paint().
        val scrollBlock = motion.resolvedScrollTexture()?.let { scrollTextureBodyJs(it, motion, scrollShift) } ?: ""

        // With a layout stamp on the track, each thumb's stock position x0 + t×(x100 − x0) is
        // mapped through the same rigid slot transform the layout uses. Without a stamp the
        // position is scaled by the track's inline width and height against the stock track size
        // and the thumb's transform is cleared: x0 100, x100 300, stockL 90, stockW 220, a track
        // at left 190 with width 440 and t 0.25 give 190 + 10×2 + 0.25×200×2 = 310.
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
        val extra = extraScope?.let { "'${jsEsc(it)}'" } ?: "null"
        // Supplies the extraId, findByTitle, px and track bindings that scrollTextureBodyJs
        // expects, so the texture can be repainted without touching thumbs or fill.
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

    /**
     * Blank texture fields fall back: track title to the fader's track, overlay title to
     * __pinger_scroll_ribs, a non-positive pitch to 14 px, rib colour to a translucent white.
     */
    private fun scrollTextureBodyJs(tex: SpecMotion.ScrollTexture, motion: SpecMotion.Fader, shiftPx: Float): String {
        val trackTitle = tex.trackTitle.ifBlank { motion.trackTitle }
        val overlayTitle = tex.overlayTitle.ifBlank { "__pinger_scroll_ribs" }
        val pitch = tex.pitchPx.takeIf { it > 0f } ?: 14f
        val fallbackColor = tex.ribColor.ifBlank { "rgba(255,255,255,0.28)" }
        // A sheet URL needs both a non-blank sheet and a pack root; otherwise ribs are drawn as
        // CSS gradients.
        val sheetUrl = tex.sheet.takeIf { it.isNotBlank() }?.let { rel ->
            fxPackRootUrl?.let { root -> resolveFxUrl(root, rel) }
        }
        val sheetJs = if (sheetUrl != null) "'${jsEsc(sheetUrl)}'" else "null"
        // A clip window is only used when both its width and height are positive.
        val hasClip = tex.clipW > 0f && tex.clipH > 0f
        val hasClip2 = tex.clip2W > 0f && tex.clip2H > 0f
        // The script makes the track a clipping box and finds or creates, per window title, a rib
        // window holding a moving strip two pitches longer than the window, so a shift of up to
        // one pitch never exposes an edge. Windows come from the clip rects, scaled by track size
        // over stock track size, or from an inset band: insetRatio 0.2 on a 50 px high horizontal
        // track gives a band 10 px down and 30 px tall. The strip moves by the shift modulo the
        // pitch, e.g. −5 with pitch 14 gives 9 px, and its background is rebuilt only when size,
        // sheet, pitch, axis or rib thickness change.
        return """
              (function(){
                var texTrack=findByTitle('${jsEsc(trackTitle)}', extraId)||track;
                if(!texTrack) return;
                var cs=window.getComputedStyle(texTrack);
                if(cs.position==='static') texTrack.style.position='relative';
                texTrack.style.overflow='hidden';
                var coverTitle='${jsEsc(overlayTitle)}';
                var sheet=$sheetJs;
                var pitch=$pitch;
                var horiz=${tex.horizontal};
                var tw=px(texTrack.style.width)||texTrack.clientWidth||${motion.stockTrackW};
                var th=px(texTrack.style.height)||texTrack.clientHeight||${motion.stockTrackH};
                function ensureWindow(suffix, L,T,W,H,rx){
                  var title=coverTitle+(suffix||'');
                  var cover=null;
                  for(var ci=0;ci<texTrack.children.length;ci++){
                    var ch=texTrack.children[ci];
                    if(ch.dataset && ch.dataset.pingerScrollRibs==='1' &&
                      (ch.getAttribute('title')||'')===title){ cover=ch; break; }
                  }
                  if(!cover){
                    cover=document.createElement('div');
                    cover.className='node';
                    cover.setAttribute('title', title);
                    cover.dataset.pingerScrollRibs='1';
                    if(typeof extraId!=='undefined' && extraId) cover.dataset.pingerExtra=extraId;
                    cover.style.position='absolute';
                    cover.style.overflow='hidden';
                    cover.style.pointerEvents='none';
                    cover.style.zIndex='6';
                    cover.style.boxSizing='border-box';
                    var moving=document.createElement('div');
                    moving.dataset.pingerScrollMoving='1';
                    if(typeof extraId!=='undefined' && extraId) moving.dataset.pingerExtra=extraId;
                    moving.style.position='absolute';
                    moving.style.left='0px';
                    moving.style.top='0px';
                    moving.style.pointerEvents='none';
                    cover.appendChild(moving);
                    texTrack.appendChild(cover);
                  }
                  cover.style.left=L+'px';
                  cover.style.top=T+'px';
                  cover.style.width=W+'px';
                  cover.style.height=H+'px';
                  cover.style.borderRadius=(rx||0)+'px';
                  return cover;
                }
                var windows=[];
                if($hasClip){
                  var sX=tw/Math.max(${motion.stockTrackW},0.01);
                  var sY=th/Math.max(${motion.stockTrackH},0.01);
                  windows.push(ensureWindow('', ${tex.clipL}*sX, ${tex.clipT}*sY, ${tex.clipW}*sX, ${tex.clipH}*sY, ${tex.clipRx}*Math.min(sX,sY)));
                  if($hasClip2){
                    windows.push(ensureWindow('__2', ${tex.clip2L}*sX, ${tex.clip2T}*sY, ${tex.clip2W}*sX, ${tex.clip2H}*sY, ${tex.clip2Rx}*Math.min(sX,sY)));
                  }
                } else {
                  var inset=${tex.insetRatio.coerceIn(0f, 0.45f)};
                  if(horiz){
                    windows.push(ensureWindow('', 0, th*inset, tw, Math.max(4, th*(1-2*inset)), 0));
                  } else {
                    windows.push(ensureWindow('', tw*inset, 0, Math.max(4, tw*(1-2*inset)), th, 0));
                  }
                }
                var offset=$shiftPx;
                var mod=((offset%pitch)+pitch)%pitch;
                var moved=Math.abs(offset)>0.5;
                var ribT=${if (tex.ribThickness > 0f) tex.ribThickness else 3f};
                var color='${jsEsc(fallbackColor)}';
                for(var wi=0;wi<windows.length;wi++){
                  var cover=windows[wi];
                  var movingEl=cover.querySelector('[data-pinger-scroll-moving]')||cover.firstElementChild;
                  if(!movingEl) continue;
                  var cw=px(cover.style.width)||cover.clientWidth||1;
                  var chh=px(cover.style.height)||cover.clientHeight||1;
                  var sig=[sheet||'css', Math.round(cw), Math.round(chh), pitch, horiz?1:0, ribT].join('@');
                  if(cover.dataset.pingerRibSig!==sig){
                    cover.dataset.pingerRibSig=sig;
                    if(sheet){
                      // Real roller-rib artwork: tile along the scroll axis (panel.js sprite loop).
                      movingEl.style.backgroundImage='url(\"'+sheet+'\")';
                      if(horiz){
                        movingEl.style.width=(cw+pitch*2)+'px';
                        movingEl.style.height=chh+'px';
                        movingEl.style.backgroundSize=pitch+'px 100%';
                        movingEl.style.backgroundRepeat='repeat-x';
                        movingEl.style.backgroundPosition='0 0';
                      } else {
                        movingEl.style.width=cw+'px';
                        movingEl.style.height=(chh+pitch*2)+'px';
                        movingEl.style.backgroundSize='100% '+pitch+'px';
                        movingEl.style.backgroundRepeat='repeat-y';
                        movingEl.style.backgroundPosition='0 0';
                      }
                    } else {
                      if(horiz){
                        movingEl.style.width=(cw+pitch*2)+'px';
                        movingEl.style.height=chh+'px';
                        movingEl.style.backgroundImage='repeating-linear-gradient(90deg,'+color+' 0px,'+color+' '+ribT+'px,transparent '+ribT+'px,transparent '+pitch+'px)';
                        movingEl.style.backgroundSize=pitch+'px 100%';
                        movingEl.style.backgroundRepeat='repeat-x';
                      } else {
                        movingEl.style.width=cw+'px';
                        movingEl.style.height=(chh+pitch*2)+'px';
                        movingEl.style.backgroundImage='repeating-linear-gradient(180deg,'+color+' 0px,'+color+' '+ribT+'px,transparent '+ribT+'px,transparent '+pitch+'px)';
                        movingEl.style.backgroundSize='100% '+pitch+'px';
                        movingEl.style.backgroundRepeat='repeat-y';
                      }
                      movingEl.style.backgroundPosition='0 0';
                    }
                  }
                  if(horiz) movingEl.style.transform='translateX('+mod+'px)';
                  else movingEl.style.transform='translateY('+mod+'px)';
                  if(${tex.showOnlyWhenMoved}){
                    cover.style.opacity=moved?'1':'0';
                    cover.classList.toggle('has-turned', moved);
                  } else {
                    cover.style.opacity='1';
                    cover.classList.add('has-turned');
                  }
                }
              })();
        """.trimIndent()
    }

    /**
     * Returns bare statements for faderJs's wrapper. With a track the fill is moved inside it and
     * clipped, then sized in track-local pixels: horizontal fills grow rightward, fromBottom fills
     * upward, others downward; t 0.3 on a 200 px tall fromBottom track gives height 60 at top 140.
     * A fraction of 0.001 or less hides the fill and marks it gone. Without a track a stock fill
     * with a colour is created at stock coordinates beside the first thumb, while an EXTRA gets
     * none.
     */
    private fun fillJs(fill: SpecMotion.Fill, t: Float): String {
        // A null colour is emitted as the JS literal null, so no fill node is ever created for it
        // and only an existing node is used.
        val color = fill.createColor?.let { "'${jsEsc(it)}'" } ?: "null"
        val horiz = fill.horizontal
        val fromBottom = fill.fromBottom
        return """
            var el=findByTitle('${jsEsc(fill.title)}', typeof extraId!=='undefined'?extraId:null);
            var fillT=$t;
            var trackEl=(typeof track!=='undefined')?track:null;
            function hideFill(node){
              if(!node) return;
              node.style.display='none';
              node.style.visibility='hidden';
              node.style.opacity='0';
              node.style.width='0px';
              node.style.height='0px';
              node.style.transform='none';
              if(node.dataset) node.dataset.pingerGone='1';
            }
            // Prefer parenting inside the groove so overflow is clipped and layout scale
            // inherits from the track (no absolute applyLay blow-out past the key).
            function ensureFillInTrack(){
              if(!trackEl) return el;
              var cs=window.getComputedStyle(trackEl);
              if(cs.position==='static') trackEl.style.position='relative';
              trackEl.style.overflow='hidden';
              if(!el){
                el=document.createElement('div');
                el.className='node';
                el.title='${jsEsc(fill.title)}';
                el.dataset.pingerFill='1';
                if(typeof extraId!=='undefined' && extraId) el.dataset.pingerExtra=extraId;
                el.style.position='absolute';
                el.style.boxSizing='border-box';
                el.style.pointerEvents='none';
                el.style.borderRadius='${fill.borderRadius}px';
                if($color) el.style.background=$color;
                trackEl.insertBefore(el, trackEl.firstChild);
              } else if(el.parentNode!==trackEl){
                trackEl.insertBefore(el, trackEl.firstChild);
                el.style.position='absolute';
                el.style.pointerEvents='none';
              }
              el.dataset.pingerFill='1';
              el.dataset.pingerFillClipped='1';
              if(typeof extraId!=='undefined' && extraId) el.dataset.pingerExtra=extraId;
              return el;
            }
            if(trackEl){
              if($color || el){ ensureFillInTrack(); }
            } else if(!el && $color){
              // EXTRA without a cloned track yet: never spawn a stock-XY orphan fill
              // (that left the color bar at the source slider after save→foreground).
              if(typeof extraId!=='undefined' && extraId){ return; }
              el=document.createElement('div');
              el.className='node';
              el.title='${jsEsc(fill.title)}';
              el.dataset.pingerFill='1';
              el.style.position='absolute';
              el.style.boxSizing='border-box';
              el.style.borderRadius='${fill.borderRadius}px';
              el.style.background=$color;
              el.style.pointerEvents='none';
              var stage=document.querySelector('.stage');
              var anchor=(typeof thumbs!=='undefined' && thumbs.length)
                ? findByTitle(thumbs[0], null) : null;
              if(anchor && anchor.parentNode){anchor.parentNode.insertBefore(el, anchor);}
              else if(stage){stage.appendChild(el);}
            }
            if(!el) return;
            // Orphan EXTRA fill left on the stage from a raced paint — drop it.
            if(typeof extraId!=='undefined' && extraId && trackEl &&
               el.parentNode && el.parentNode!==trackEl && !el.dataset.pingerFillClipped){
              if(el.parentNode) el.parentNode.removeChild(el);
              el=null;
              ensureFillInTrack();
              if(!el) return;
            }
            if(fillT<=0.001){ hideFill(el); return; }
            var tw=trackEl ? (px(trackEl.style.width)||trackEl.clientWidth||${fill.trackW}) : ${fill.trackW};
            var th=trackEl ? (px(trackEl.style.height)||trackEl.clientHeight||${fill.trackH}) : ${fill.trackH};
            var fox, foy, fow, foh;
            if($horiz){
              fox=0; foy=0; fow=Math.max(0, fillT*tw); foh=th;
            } else if($fromBottom){
              foh=Math.max(0, fillT*th); fox=0; foy=th-foh; fow=tw;
            } else {
              fox=0; foy=0; fow=tw; foh=Math.max(0, fillT*th);
            }
            // Clipped-in-track: local coords + no CSS scale (track already transformed).
            if(el.dataset.pingerFillClipped==='1' && trackEl){
              el.style.display='block';
              el.style.visibility='visible';
              el.style.opacity='1';
              if(el.dataset) delete el.dataset.pingerGone;
              el.style.transform='none';
              el.style.left=fox+'px';
              el.style.top=foy+'px';
              el.style.width=fow+'px';
              el.style.height=foh+'px';
              el.style.borderRadius='${fill.borderRadius}px';
              el.style.zIndex='1';
            } else {
              // Legacy absolute path (stock stage coords) when track is unavailable.
              fox=${fill.trackLeft} + ($horiz ? 0 : 0);
              if($horiz){ foy=${fill.trackTop}; fow=Math.max(0, fillT*${fill.trackW}); foh=${fill.trackH}; }
              else if($fromBottom){ foh=Math.max(0, fillT*${fill.trackH}); foy=${fill.trackTop}+${fill.trackH}-foh; fow=${fill.trackW}; }
              else { foy=${fill.trackTop}; fow=${fill.trackW}; foh=Math.max(0, fillT*${fill.trackH}); fox=${fill.trackLeft}; }
              el.style.display='';
              el.style.visibility='visible';
              el.style.opacity='1';
              if(el.dataset) delete el.dataset.pingerGone;
              el.style.borderRadius='${fill.borderRadius}px';
              var tz=100;
              if(trackEl) tz=parseInt(trackEl.style.zIndex||'100',10)||100;
              else if(typeof lay!=='undefined' && lay) tz=100+(lay.z|0)*1000;
              el.style.zIndex=String(tz);
              if(typeof lay!=='undefined' && lay){ applyLay(el,lay,fox,foy,fow,foh); }
              else {
                el.style.transform='none';
                el.style.left=fox+'px'; el.style.top=foy+'px';
                el.style.width=fow+'px'; el.style.height=foh+'px';
              }
            }
        """.trimIndent()
    }

    /**
     * Builds the knob paint script: rotation relative to rest, applied about the live hub or
     * pivot, plus the value caption.
     */
    private fun knobJs(motion: SpecMotion.Knob, value: Int, extraScope: String?): String {
        // No rotate titles means nothing to turn; an empty script is still sent.
        if (motion.rotateTitles.isEmpty()) return "(function(){})();"
        val extraId = extraScope?.let { "'${it.jsEsc()}'" } ?: "null"
        // Degrees per value unit, e.g. −135 at 0 and 135 at 100 give 2.7.
        val degPerUnit = (motion.degAt100 - motion.degAt0) / 100f
        // Measured from rest, not from 0, so the rest value shows the artwork as drawn: value 70
        // with rest 50 at 2.7° per unit gives 54°. The value is not clamped, so continuous knobs
        // keep turning past the range.
        val deg = (value - motion.restValue) * degPerUnit
        // The displayed number wraps into 0..99: 130 shows 30 and −20 shows 80.
        val dispVal = ((value % 100) + 100) % 100
        val titlesArr = motion.rotateTitles.joinToString(",") { "'${it.jsEsc()}'" }
        val hubArg = motion.hubTitle?.let { "'${it.jsEsc()}'" } ?: "null"
        // Like the fader caption, but the pattern also takes a leading minus, so a shown "-12" is
        // replaced as a whole.
        val valueJs = motion.valueTitle?.let { """
            var v=findByTitle('${it.jsEsc()}', extraId);
            if(v){
              var cur=v.textContent||'';
              var m=cur.match(/(-?\d+)/);
              if(m){v.textContent=cur.replace(m[1], '$dispVal');}
              else{v.textContent='$dispVal';}
            }
            """.trimIndent()
        } ?: ""
        // In the page the slot stamp comes from the hub or the first rotate title that has one.
        // The pivot is the hub's inline box center, else the stock pivot mapped through the stamp,
        // else the stock pivot. Needle titles keep their stock offset from the pivot as transform
        // origin and just lose their drop shadows; other parts are centred on the pivot, and their
        // drop shadows, split from insets on commas outside parentheses, are parked on a
        // transparent underlay one z below so they move but do not spin. Each part gets
        // scale(sx,sy) rotate(layR + deg) with a stamp, else rotate(deg).
        return """
            (function(){
              var SW=880, SH=406;
              var extraId=$extraId;
              ${findByTitleJs()}
              function px(v){ return parseFloat(String(v||'0').replace('px',''))||0; }
              function mapPoint(L,x,y){
                var sx=(L.w/Math.max(L.dw,0.01))*L.s;
                var sy=(L.h/Math.max(L.dh,0.01))*L.s;
                var dCx=L.dl/100*SW+(L.dw/100*SW)/2;
                var dCy=L.dt/100*SH+(L.dh/100*SH)/2;
                var nCx=L.l/100*SW+(L.w/100*SW)/2;
                var nCy=L.t/100*SH+(L.h/100*SH)/2;
                var relX=(x-dCx)*sx, relY=(y-dCy)*sy;
                var rad=L.r*Math.PI/180, cos=Math.cos(rad), sin=Math.sin(rad);
                return {x:nCx+relX*cos-relY*sin, y:nCy+relX*sin+relY*cos};
              }
              function geoCenter(el){
                return {
                  x:px(el.style.left)+px(el.style.width)/2,
                  y:px(el.style.top)+px(el.style.height)/2,
                  w:px(el.style.width), h:px(el.style.height)
                };
              }
              var titles=[$titlesArr];
              var hubTitle=$hubArg;
              var stockPx=${motion.pivotX}, stockPy=${motion.pivotY}, deg=$deg;
              var hubEl=hubTitle?findByTitle(hubTitle, extraId):null;
              var lay=null;
              if(hubEl&&hubEl.dataset&&hubEl.dataset.pingerLay){
                try{ lay=JSON.parse(hubEl.dataset.pingerLay); }catch(e){}
              }
              if(!lay){
                for(var i=0;i<titles.length;i++){
                  var probe=findByTitle(titles[i], extraId);
                  if(probe&&probe.dataset&&probe.dataset.pingerLay){
                    try{ lay=JSON.parse(probe.dataset.pingerLay); break; }catch(e){}
                  }
                }
              }
              // Prefer live hub geometric center (after layout). Fall back to mapped pivot.
              var livePx=stockPx, livePy=stockPy;
              if(hubEl){
                var hc=geoCenter(hubEl);
                livePx=hc.x; livePy=hc.y;
              } else if(lay){
                var lp=mapPoint(lay, stockPx, stockPy); livePx=lp.x; livePy=lp.y;
              }
              var sx=1, sy=1, layR=0;
              if(lay){
                sx=(lay.w/Math.max(lay.dw,0.01))*lay.s;
                sy=(lay.h/Math.max(lay.dh,0.01))*lay.s;
                layR=lay.r;
              }
              // Drop shadows must not spin. Never cloneNode the face (that duplicated
              // pointers/discs); use a transparent underlay that only carries drop shadow.
              function splitShadow(sh){
                var insets=[], drops=[];
                if(!sh || sh==='none') return {insets:insets, drops:drops};
                var parts=String(sh).split(/,(?![^(]*\))/);
                for(var si=0;si<parts.length;si++){
                  var p=parts[si].trim();
                  if(!p) continue;
                  if(/\binset\b/i.test(p)) insets.push(p); else drops.push(p);
                }
                return {insets:insets, drops:drops};
              }
              function isNeedleTitle(t){
                return /针|指针/.test(t||'');
              }
              // One-time cleanup of legacy full-clone ghosts from prior builds.
              if(!window.__pingerShV2){
                window.__pingerShV2=1;
                document.querySelectorAll('[data-pinger-sh-ghost]').forEach(function(g){
                  if(g.parentNode) g.parentNode.removeChild(g);
                });
                document.querySelectorAll('[data-pinger-sh-done]').forEach(function(n){
                  delete n.dataset.pingerShDone;
                  delete n.dataset.pingerShDrops;
                  delete n.dataset.pingerShGhostId;
                });
              }
              function parkDropShadow(el, title, left, top, originX, originY){
                if(el.dataset&&el.dataset.pingerGone==='1') return '';
                // Needles: strip glow drops only — never spawn a second pointer silhouette.
                if(isNeedleTitle(title)){
                  if(el.dataset.pingerShDone!=='1'){
                    var ns=splitShadow(el.style.boxShadow||'');
                    el.dataset.pingerShDone='1';
                    el.style.boxShadow=ns.insets.length?ns.insets.join(', '):'none';
                  }
                  return '';
                }
                var gid=el.dataset.pingerShGhostId;
                var ghost=gid?document.getElementById(gid):null;
                if(el.dataset.pingerShDone==='1' && ghost){
                  ghost.style.left=left+'px';
                  ghost.style.top=top+'px';
                  ghost.style.width=el.style.width;
                  ghost.style.height=el.style.height;
                  ghost.style.borderRadius=el.style.borderRadius||'50%';
                  ghost.style.transformOrigin=originX+'px '+originY+'px';
                  ghost.style.transform=lay
                    ? ('scale('+sx+','+sy+') rotate('+layR+'deg)')
                    : 'none';
                  return el.dataset.pingerShDrops||'';
                }
                var rawSh=el.style.boxShadow||'';
                var split=splitShadow(rawSh);
                el.dataset.pingerShDone='1';
                el.dataset.pingerShDrops=split.drops.join(', ')||'';
                el.style.boxShadow=split.insets.length?split.insets.join(', '):'none';
                if(split.drops.length===0) return '';
                ghost=document.createElement('div');
                ghost.className='node';
                ghost.id='pinger-sh-'+(el.getAttribute('title')||'x')+'-'+(extraId||'stock');
                ghost.dataset.pingerShGhost='1';
                if(extraId) ghost.dataset.pingerExtra=extraId;
                el.dataset.pingerShGhostId=ghost.id;
                // #region agent log
                try{fetch('http://127.0.0.1:7735/ingest/YOUR_INGEST_ID',{method:'POST',headers:{'Content-Type':'application/json','X-Debug-Session-Id':'19d661'},body:JSON.stringify({sessionId:'19d661',runId:'pre-fix',hypothesisId:'H3',location:'parkDropShadow',message:'ghost-create',data:{id:ghost.id,extraId:extraId||'',title:String(title||''),left:left,top:top,elExtra:(el.dataset&&el.dataset.pingerExtra)||''},timestamp:Date.now()})}).catch(function(){});}catch(e){}
                // #endregion
                ghost.style.position='absolute';
                ghost.style.boxSizing='border-box';
                ghost.style.pointerEvents='none';
                ghost.style.background='transparent';
                ghost.style.border='none';
                ghost.style.boxShadow=split.drops.join(', ');
                ghost.style.width=el.style.width;
                ghost.style.height=el.style.height;
                ghost.style.borderRadius=el.style.borderRadius||'50%';
                ghost.style.left=left+'px';
                ghost.style.top=top+'px';
                ghost.style.transformOrigin=originX+'px '+originY+'px';
                ghost.style.transform=lay
                  ? ('scale('+sx+','+sy+') rotate('+layR+'deg)')
                  : 'none';
                var z=parseInt(el.style.zIndex||'0',10)||0;
                ghost.style.zIndex=String(Math.max(0,z-1));
                if(el.parentNode) el.parentNode.insertBefore(ghost, el);
                return split.drops.join(', ');
              }
              for(var j=0;j<titles.length;j++){
                var el=findByTitle(titles[j], extraId);
                if(!el) continue;
                // Birth (stock) box — never use layout-mutated left as birth.
                if(el.dataset.pingerOx==null){
                  el.dataset.pingerOx=el.style.left||'0px';
                  el.dataset.pingerOy=el.style.top||'0px';
                }
                var ox=px(el.dataset.pingerOx), oy=px(el.dataset.pingerOy);
                var w=px(el.style.width), h=px(el.style.height);
                var left, top, originX, originY;
                if(isNeedleTitle(titles[j])){
                  // Needle keeps stock offset from hub; spins around live hub center.
                  originX=stockPx-ox; originY=stockPy-oy;
                  left=livePx-originX; top=livePy-originY;
                } else {
                  // Small disc / hub dot: force geometric center onto live hub center.
                  originX=w/2; originY=h/2;
                  left=livePx-originX; top=livePy-originY;
                }
                parkDropShadow(el, titles[j], left, top, originX, originY);
                el.style.left=left+'px';
                el.style.top=top+'px';
                el.style.transformOrigin=originX+'px '+originY+'px';
                if(lay){
                  el.style.transform='scale('+sx+','+sy+') rotate('+(layR+deg)+'deg)';
                } else {
                  el.style.transform='rotate('+deg+'deg)';
                }
              }
              $valueJs
            })();
        """.trimIndent()
    }

    // Escapes backslashes and quotes for embedding in a JS string literal.
    private fun String.jsEsc(): String =
        replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")

    /**
     * The extension and this plain overload would both compile to jsEsc(String) on the JVM; the
     * distinct JVM name lets them coexist.
     */
    @JvmName("jsEscPlain")
    private fun jsEsc(s: String): String = s.jsEsc()

    /**
     * Title tables embedded, escaped, into the script built by captionRecenterJsExpr.
     */
    companion object {
        /** 字幕标题 → 居中时所参照的控件标题。 */
        private val CAPTION_CENTER_PAIRS: List<Pair<String, String>> = listOf(
            "抓手·字" to "抓手·胶囊",
            "08 抓手字" to "08 抓手",
            "09 抓手字" to "09 抓手",
            "画笔·字" to "画笔·大键",
            "08 画笔字" to "08 画笔",
            "09 画笔字" to "09 画笔",
            "橡皮·字" to "橡皮·盾键",
            "08 橡皮字" to "08 橡皮",
            "09 橡皮字" to "09 橡皮",
            "油漆桶·字" to "油漆桶·键",
            "08 油漆桶字" to "08 油漆桶",
            "09 油漆桶字" to "09 油漆桶",
            "撤销·字" to "撤销·帽",
            "08 撤销字" to "08 圆撤销",
            "09 撤销字" to "09 圆撤销",
            "重做·字" to "重做·帽",
            "08 重做字" to "08 圆重做",
            "09 重做字" to "09 圆重做",
            "条1字" to "圆·取消",
            "08 取消字" to "08 圆取消",
            "09 取消字" to "09 圆取消",
            "条2字" to "圆·合并",
            "08 合并字" to "08 圆合并",
            "09 合并字" to "09 圆合并",
            "条3字" to "圆·全选",
            "08 全选字" to "08 圆全选",
            "09 全选字" to "09 圆全选",
            "条4字" to "圆·变换",
            "08 变换字" to "08 圆变换",
            "09 变换字" to "09 圆变换",
            "字 上" to "方向 上",
            "字 下" to "方向 下",
            "字 左" to "方向 左",
            "字 右" to "方向 右",
            "牌字" to "牌 MOVE",
            "画笔中" to "动作 画笔",
            "橡皮中" to "动作 橡皮",
            "填充中" to "动作 填充",
            "吸管中" to "动作 吸管",
            "字 撤销" to "键 撤销",
            "字 重做" to "键 重做",
            "字 宏" to "键 宏",
            "动作1中" to "动作1",
            "动作2中" to "动作2",
            "动作3中" to "动作3",
            "字A" to "键A",
            "字B" to "键B",
            "字C" to "键C",
            "字D" to "键D",
            "字宏" to "键宏",
            "18 胶1中" to "18 胶囊1",
            "18 胶2中" to "18 胶囊2",
            "18 胶3中" to "18 胶囊3",
            "18 小键字 硬度" to "18 小键 硬度",
            "18 小键字 流量" to "18 小键 流量",
            "18 小键字 混合" to "18 小键 混合",
            "20 字药1" to "20 药丸1",
            "20 字药2" to "20 药丸2",
            "20 字药4" to "20 药丸4",
            "20 小键字 撤销" to "20 小键 撤销",
            "20 小键字 重做" to "20 小键 重做",
            "20 小键字 笔刷" to "20 小键 笔刷",
            "21 键1字" to "21 圆键1",
            "21 键2字" to "21 圆键2",
            "21 键3字" to "21 圆键3",
            "21 键4字" to "21 圆键4",
            "21 点1字" to "21 圆点1",
            "21 点2字" to "21 圆点2",
            "21 点3字" to "21 圆点3",
            "21 小键字 流量" to "21 小键 流量",
            "21 小键字 混合" to "21 小键 混合",
            "21 小键字 大小" to "21 小键 大小"
        )

        /** 十字键组：中心控件标题，以及上/下/左/右四个字幕标题。 */
        private val CROSS_CAPTION_GROUPS: List<CrossCaptionGroup> = listOf(
            CrossCaptionGroup(
                listOf("十字·窝"),
                "十字·字上", "十字·字下", "十字·字左", "十字·字右"),
            CrossCaptionGroup(
                listOf("08 十字横", "08 十字竖"),
                "08 字移动", "08 字套索", "08 字吸管", "08 字涂抹"),
            CrossCaptionGroup(
                listOf("09 十字横", "09 十字竖"),
                "09 字移动", "09 字套索", "09 字吸管", "09 字涂抹"),
            CrossCaptionGroup(
                listOf("十字横", "十字竖"),
                "字上", "字下", "字左", "字右"),
            CrossCaptionGroup(
                listOf("18 右环", "18 右内盘"),
                "18 字上", "18 字下", "18 字左", "18 字右"),
            CrossCaptionGroup(
                listOf("20 圆垫"),
                "20 字上", "20 字下", "20 字左", "20 字右")
        )

        // Bodies are the titles whose union box frames the cross; up, down, left and right are the
        // caption titles placed at the top, bottom, left and right edges of that box. With a
        // 200×150 box the top and bottom captions are 63×28, centred and 9 px in from their edge,
        // and the side captions 56×28, 8 px in.
        private data class CrossCaptionGroup(
            val bodies: List<String>,
            val up: String,
            val down: String,
            val left: String,
            val right: String,
        )
    }

    /**
     * CSS pixel values for the page: body width and height, and the stage's left and top offset
     * inside the body.
     */
    private data class StageShell(
        val bodyCssW: Float,
        val bodyCssH: Float,
        val stageLeft: Float,
        val stageTop: Float,
    )

}
