package com.galvidex.mobile.ui

import android.webkit.WebView
import com.galvidex.mobile.DebugAgentLog
import com.galvidex.mobile.preset.ControlId

/**
 * Pushes control labels and text synonyms into the spec HTML hosted in a WebView by building one
 * script per applyLabels call. The script writes binding captions, then synonym text, then caption
 * layout.
 */
class SpecHtmlMotionBridge {
    /**
     * Volatile so a WebView attached on one thread is seen by applyLabels on another. When it is
     * null, applyLabels only records its inputs.
     */
    @Volatile
    private var webView: WebView? = null

    /**
     * Latest labels + global text-synonyms passed to [applyLabels].
     */
    @Volatile
    private var lastLabels: Map<ControlId, String> = emptyMap()

    /**
     * Volatile for the same reason as the labels; each map is swapped whole, never mutated in
     * place.
     */
    @Volatile
    private var lastSynonyms: Map<String, String> = emptyMap()

    /**
     * EXTRA label slots -> the source control they duplicate. Their labels only apply to the
     * `[data-pinger-extra="EXTRA_N"]` DOM node, so the global title selector is skipped for them.
     */
    @Volatile
    private var lastExtraSources: Map<ControlId, ControlId> = emptyMap()

    /** Caption language reported by the label callback log. */
    private var lastCaptionLanguage: String = ""

    // Fallback source control for an EXTRA_N slot when extraSources has no entry for it.
    private val lastExtraMotionSource: MutableMap<ControlId, ControlId> = mutableMapOf()

    /**
     * Must run on the WebView's thread, since evaluateJavascript requires it. Empty labels and
     * synonyms still run the script, so the caption layout pass always runs while a view is
     * attached.
     */
    fun applyLabels(
        labels: Map<ControlId, String>,
        globalSynonyms: Map<String, String>,
        extraSources: Map<ControlId, ControlId>,
    ) {
        // The inputs are recorded before the null-view return, so the latest maps are kept even
        // when nothing can be rendered yet.
        lastLabels = labels
        lastSynonyms = globalSynonyms
        lastExtraSources = extraSources
        val web = webView ?: return
        // Every title written here is listed in the script so the synonym pass skips it. The set
        // keeps a title shared by several controls listed once.
        val owned = mutableSetOf<String>()
        val sb = StringBuilder()
        for ((control, raw) in labels) {
            // Captions are cut to 12 characters after escaping, e.g. "Screenshot Tool" becomes
            // "Screenshot T".
            val short = jsEsc(raw).take(12)
            // An EXTRA slot's source comes from extraSources first, then lastExtraMotionSource.
            // With neither, the label is dropped rather than written to the stock node.
            if (control in ControlId.EXTRA_SLOTS) {
                // EXTRA slots take their titles from the control they duplicate; without a
                // known source the label is skipped.
                val source = extraSources[control] ?: lastExtraMotionSource[control] ?: continue
                for (t in titlesForControl(source)) {
                    owned.add(t)
                    // setExtra only touches nodes whose data-pinger-extra equals this slot's name
                    // and whose title matches. A stock node with the same title keeps its own
                    // caption.
                    sb.append("setExtra('").append(jsEsc(control.name)).append("','").append(jsEsc(t)).append("','").append(short).append("');")
                }
                // Skipping the stock path keeps an EXTRA label from overwriting the control it
                // duplicates.
                continue
            }
            for (t in titlesForControl(control)) {
                owned.add(t)
                // setStock writes only the first matching node without data-pinger-extra and
                // stops. Later duplicates of that title are left alone.
                sb.append("setStock('").append(jsEsc(t)).append("','").append(short).append("');")
            }
        }
        // Titles written by a binding are excluded from the synonym pass below.
        val ownedJs = owned.joinToString(",") { "'${jsEsc(it)}'" }
        // Alias for the enclosing instance used inside the template lambdas; it is the same object
        // as this.
        val bridge = this
        // Synonym values are cut to 12 characters like labels, but keys are not, so a key still
        // matches the full on-page text.
        val synPairs = globalSynonyms.entries.joinToString(",") { "'${bridge.jsEsc(it.key)}':'${bridge.jsEsc(it.value).take(12)}'" }
        // Steps run in a fixed order: bindings, then synonyms on titles not owned by a binding,
        // then recentering. Recentering must come last because it lays out the final text. The
        // synonym pass tries an exact match on whitespace-collapsed text, then on the trimmed
        // text. After that it replaces substrings, longest key first and only keys of two or more
        // characters. With keys "画笔大小" and "画笔", the longer one is applied first, so the shorter
        // cannot split it. Elements tagged with data-pinger-text-en, -zh, -ja or -ko are never
        // rewritten.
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
        // The script's own value is undefined, so raw is normally the string "null". The callback
        // only logs counts and is not a sign that any caption changed.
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
        // Hidden captions are marked pingerGone first so glueCap and flexOnly never show them
        // again. glueCap copies the body's box and transform with the origin at the body's centre,
        // so a rotated or scaled body carries its caption with it. For cross groups whose first
        // found body has a rotate or scale transform, arm cells keep their positions and are only
        // centred. Otherwise the arms are placed around the bodies' bounding box. For W=120 and
        // H=100: up/down arms are max(28, min(50.4, 42)) = 42 wide and 28 high, 6px inside the top
        // and bottom; left/right cells are max(28, min(40.8, 56)) = 40.8 wide, 4.8px inside the
        // sides.
        val bridge = this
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

}
