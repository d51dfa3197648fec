package com.galvidex.mobile.ui

// Builds the JavaScript snippets that draw scroll-texture ribs and fill bars for a motion spec.
class SpecHtmlMotionBridge {

    /**
     * While this is null, no sheet URL is resolved and the ribs are drawn with a CSS gradient.
     */
    @Volatile private var fxPackRootUrl: String? = null

    /**
     * Returns an immediately invoked function, so it can sit beside other snippets in one script.
     * It expects findByTitle, px, track and extraId to exist in the surrounding script. The shift
     * is folded into [0, pitch), so the ribs appear to scroll endlessly without the element moving
     * far; with pitch 14, a shift of -5 gives ((-5%14)+14)%14 = 9px. Styles are rewritten only
     * when the signature of sheet, rounded window size, pitch, axis and rib thickness changes, and
     * only the transform and opacity are updated on every call.
     */
    private fun scrollTextureBodyJs(tex: SpecMotion.ScrollTexture, motion: SpecMotion.Fader, shiftPx: Float): String {
        // A blank title falls back to the fader's track title. In the script, an unmatched title
        // falls back to `track`.
        val trackTitle = tex.trackTitle.ifBlank { motion.trackTitle }
        // Covers are looked up by this title plus a suffix ('' or '__2') and the
        // data-pinger-scroll-ribs marker, so repeated calls reuse them instead of stacking
        // duplicates.
        val overlayTitle = tex.overlayTitle.ifBlank { "__pinger_scroll_ribs" }
        // A non-positive pitch falls back to 14, because a zero pitch would make the modulo NaN.
        val pitch = tex.pitchPx.takeIf { it > 0f } ?: 14f
        // Used only by the gradient path; sheet artwork ignores it.
        val fallbackColor = tex.ribColor.ifBlank { "rgba(255,255,255,0.28)" }
        // A sheet is used only when both the relative path and the pack root are present.
        val sheetUrl = tex.sheet.takeIf { it.isNotBlank() }?.let { rel ->
            fxPackRootUrl?.let { root -> resolveFxUrl(root, rel) }
        }
        // A JavaScript null here selects the gradient path in the snippet.
        val sheetJs = if (sheetUrl != null) "'${jsEsc(sheetUrl)}'" else "null"
        // A clip window is only used when both its width and height are positive.
        val hasClip = tex.clipW > 0f && tex.clipH > 0f
        // The second window is only built inside the first-clip branch, so clip2 is ignored unless
        // clip 1 is also valid.
        val hasClip2 = tex.clip2W > 0f && tex.clip2H > 0f
        // Clip rectangles are in stock track units and are scaled by the live/stock ratio, with
        // Math.max guarding a zero stock size. For example, stock width 40 and live width 80 give
        // sX=2, so clipL 5 becomes 10px. Without a clip, inset is capped at 0.45 and the window is
        // at least 4px across. For example, th=50 with inset 0.2 gives top 10 and height 30.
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
     * Emits bare statements that use return, so the text must be placed inside a function body
     * that defines findByTitle and px. A fill at or below 0.001 is hidden rather than removed.
     * With a track, the bar is parented into it and laid out in the track's local pixels. The
     * stage-coordinate branch with applyLay runs only when there is no track.
     */
    private fun fillJs(fill: SpecMotion.Fill, t: Float): String {
        // When createColor is null, no new bar is ever created, and only an existing element
        // titled fill.title is positioned.
        val color = fill.createColor?.let { "'${jsEsc(it)}'" } ?: "null"
        val horiz = fill.horizontal
        // horizontal is checked first, so fromBottom only matters for vertical fills. For example,
        // th=100 and t=0.3 give a height of 30 and a top of 70.
        val fromBottom = fill.fromBottom
        // With an extraId but no track, a missing bar is not created, so no bar appears at stock
        // stage coordinates. An extra bar found outside the track and not yet clipped is removed
        // and rebuilt inside the track.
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
}
