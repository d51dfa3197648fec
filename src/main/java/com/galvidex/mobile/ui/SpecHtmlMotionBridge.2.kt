package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.preset.ControlId
import com.galvidex.mobile.preset.LayoutSlot
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class SpecHtmlMotionBridge {
    /**
     * Null means detached; every push returns early or is skipped while it is null.
     */
    @Volatile private var webView: WebView? = null
    private var stageShell: StageShell? = null
    /**
     * Bumped on each hard sync, alongside clearing lastGeoSig.
     */
    @Volatile private var layoutGeneration = 0
    private val lastGeoSig = mutableMapOf<String, String>()
    /**
     * Emptied on detach and on hard sync.
     */
    private val extrasEverPainted = mutableSetOf<ControlId>()
    /**
     * Holds one value per control; an entry is seeded only when missing.
     */
    private val values = mutableMapOf<ControlId, Int>()
    @Volatile private var lastMotions: Map<ControlId, SpecMotion> = emptyMap()
    @Volatile private var lastLabels: Map<ControlId, String> = emptyMap()
    @Volatile private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()
    // Cached caption maps, re-pushed by reapplyCaptions().
    @Volatile private var lastCaptionLabels: Map<String, ControlId> = emptyMap()
    /**
     * Maps an icon title to the control that owns it. Text hosts of these owners never get an
     * injected icon.
     */
    @Volatile private var lastCaptionIcons: Map<String, com.galvidex.mobile.preset.ControlId> = emptyMap()
    /**
     * Maps a control to SVG markup that replaces a baked icon. Its EXTRA entries are dropped on
     * hard sync.
     */
    @Volatile private var lastCaptionMarkup: Map<com.galvidex.mobile.preset.ControlId, String> = emptyMap()
    @Volatile private var lastShowLabels = true
    @Volatile private var lastShowIcons = false
    private var lastCaptionLanguage = ""
    /**
     * Fully cleared on detach; only EXTRA entries are dropped on hard sync.
     */
    private val pressedControls = mutableSetOf<ControlId>()
    private val lastExtraMotionSource = mutableMapOf<ControlId, ControlId>()

    fun applyExternalCaptions(
        labels: Map<String, com.galvidex.mobile.preset.ControlId>,
        icons: Map<String, com.galvidex.mobile.preset.ControlId>,
        markup: Map<com.galvidex.mobile.preset.ControlId, String>,
        showLabels: Boolean,
        showIcons: Boolean,
        localeTag: String,
    ) {
        // The caption maps and switches are cached before the page check, so a call made while
        // detached is not lost and reapplyCaptions() can push it once a page is attached.
        lastCaptionLanguage = localeTag
        lastCaptionLabels = labels
        lastCaptionIcons = icons
        lastCaptionMarkup = markup
        lastShowLabels = showLabels
        lastShowIcons = showIcons
        // Everything above is cached even when no page is attached.
        val page = webView ?: return

        // Only the primary subtag is used, lowercased: "zh-Hant-TW" becomes "zh" and "en-US"
        // becomes "en". If no data-pinger-text-<language> attribute matches, the node text is left
        // unchanged.
        val language = localeTag.substringBefore('-').lowercase(Locale.ROOT)
        // Quoted here so the language reaches the script as a JS string literal, e.g. zh becomes
        // "zh" with its quotes.
        val labelName = JSONObject.quote(language)
        // The page sees titles mapped to ControlId names, not to objects.
        val labelJson = JSONObject(labels.mapValues { it.value.name })
        val iconJson = JSONObject(icons.mapValues { it.value.name })
        // SVG markup for each owner, injected when the node has no baked icon.
        val svgJson = JSONObject(markup.mapKeys { it.key.name })
        // Owners that already have an icon title; their text hosts get no injected icon.
        val injectIconOwners = JSONArray(icons.values.map { it.name }.distinct())

        // The script is meant to run again on every push. The style tag is added once per page by
        // its id. ensureInjectHost restructures a node only once, marking it '1' if injected or
        // '2' if it already had .lb/.txt/.ico/svg children. Icon innerHTML is rewritten only when
        // the markup differs from the stored pingerRenderedIcon.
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
                if(!$showIcons || !art){ setHidden(ic,true); return false; }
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
                  var visIcn=$showIcons;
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
                  setHidden(node, !$showLabels);
                  node.toggleAttribute('data-pinger-caption-hidden', !$showLabels);
                  continue;
                }
                // Text / dual host (Clay text node or WORLD svg.ico + .lb/.txt)
                ensureInjectHost(node);
                // Only explicit icon class — never decorative stage SVG (ring-svg, etc.).
                var bakedSvg=node.querySelector('svg.ico, .ico');
                var lab=node.querySelector('.pinger-cap-label, .lb, .txt');
                var showLab=$showLabels;
                var showIcn=false;
                if(lab) setHidden(lab, !showLab);
                if(bakedSvg){
                  showIcn=$showIcons;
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
        // Markup alone is never re-pushed; with no labels and no icons cached there is nothing for
        // the script to match.
        if (lastCaptionLabels.isEmpty() && lastCaptionIcons.isEmpty()) return
        applyExternalCaptions(
            labels = lastCaptionLabels,
            icons = lastCaptionIcons,
            markup = lastCaptionMarkup,
            showLabels = lastShowLabels,
            showIcons = lastShowIcons,
            localeTag = lastCaptionLanguage,
        )
    }

    fun attach(webView: WebView) {
        // Must be set first: ensurePressCss() reads webView and does nothing while it is null.
        this.webView = webView
        ensurePressCss()
    }

    /**
     * Clears press, shell and geometry state. Seeded values, motions and caption maps survive, so
     * captions can be re-pushed after a later attach.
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
        // Cleared together with lastGeoSig, so nothing from before the reset counts as already
        // painted.
        extrasEverPainted.clear()
        // Drop cached EXTRA values so ensureSeed reseeds them at rest.
        values.keys.removeAll { it in ControlId.EXTRA_SLOTS }
        // Along with lastExtraSources, this forgets which control each EXTRA mirrored. A stale
        // source would otherwise survive the reset.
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
        // This purge is queued before the layout pass below. EXTRA nodes, clones and ghosts are
        // removed. Stock nodes lose their layout and press markers and return to their
        // pingerStock* position. The id test drops nodes whose id carries an E1..E8 suffix
        // followed by an end, '-' or '_', e.g. "knob-E3" or "row-E8_lbl". A stock width or height
        // is restored only when it parses above 0.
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
        // Runs after the DOM purge, so layouts are applied to stock nodes already reset.
        applySlotLayouts(current, defaults, paintAfter = true)
        // keep was computed from current before the layout pass. An EXTRA that is disabled, or has
        // w or h of 0, is purged even if layout painted it.
        purgeStaleExtrasNow(keep, debug = true)
    }

    /** Stores the body size and stage offset in CSS pixels and pushes them to the page. */
    fun applyStageShell(bodyCssW: Float, bodyCssH: Float, stageLeft: Float, stageTop: Float) {
        // Kept so the shell can be injected again; detach() clears it, so it must be applied again
        // after a new attach.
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
        // The stage keeps its fixed 880×406 spec size whatever the body size. For example, a
        // 1000×500 body with stageLeft 60 puts the stage at x 60..940. The viewport width is set
        // to the body width so one CSS pixel maps to the body. Kotlin Floats interpolate as e.g.
        // 1000.0, which is a valid JS number.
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
        // window.__pingerPressCss keeps repeated attaches from stacking style tags. A freshly
        // loaded page lacks the flag and gets the CSS on the next call.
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
        // Replaced wholesale on every call, even when no value is seeded.
        lastMotions = motions
        motions.forEach { (id, motion) ->
            if (!values.containsKey(id)) {
                // Existing values are never overwritten. Only ids without a value get their
                // restValue, including EXTRA ids dropped by hardSyncAfterReset.
                values[id] = when (motion) {
                    is SpecMotion.Fader -> motion.restValue
                    is SpecMotion.Knob -> motion.restValue
                }
            }
        }
    }
}
