package com.galvidex.mobile.ui

/**
 * HTML 动效：knob 旋转屏显/指针、数值。
 */
class SpecHtmlMotionBridge {

    /**
     * Builds a self-invoking JS snippet that turns every element titled in rotateTitles about the
     * live hub center and moves its drop shadows onto a non-turning underlay. It then rewrites the
     * number in the value element. Repeat runs reuse state kept on the elements: the birth box in
     * data-pinger-ox/oy, the shadow split flagged by pingerShDone, and the underlay found again by
     * its id.
     */
    private fun knobJs(motion: SpecMotion.Knob, value: Int, extraScope: String?): String {
        // With nothing to turn, the result is still a valid no-op script, so callers can evaluate
        // it without a check.
        if (motion.rotateTitles.isEmpty()) return "(function(){})();"
        // The scope is passed to findByTitle and is also part of each shadow underlay's id, so
        // every scope gets its own underlay. When it is null, the id uses "stock" instead.
        val extraId = extraScope?.let { "'${it.jsEsc()}'" } ?: "null"
        // The sweep from degAt0 to degAt100 is spread over 100 units, and values past that range
        // extrapolate linearly.
        val degPerUnit = (motion.degAt100 - motion.degAt0) / 100f
        // The angle is relative to restValue, so the knob sits at 0 extra degrees there. With
        // degAt0=-135 and degAt100=135 each unit is 2.7°, so value 60 with restValue 50 gives 27°.
        val deg = (value - motion.restValue) * degPerUnit
        // Kotlin % keeps the sign of the dividend, so adding 100 before the second % keeps the
        // shown value in 0..99. For example, -3 gives 97 and 250 gives 50.
        val dispVal = ((value % 100) + 100) % 100
        // Titles go inside single-quoted JS literals, which is why each one passes through jsEsc.
        // That function escapes backslashes first, so the escapes it adds for quotes are not
        // doubled.
        val titlesArr = motion.rotateTitles.joinToString(",") { "'${it.jsEsc()}'" }
        // When there is no hub title or no hub element, the pivot comes from mapping pivotX/pivotY
        // through the pingerLay layout. If no layout can be parsed either, it stays at the stock
        // pivot.
        val hubArg = motion.hubTitle?.let { "'${it.jsEsc()}'" } ?: "null"
        // Only the first signed integer in the current text is replaced, so labels or units around
        // it survive. Text without digits is replaced whole, and a missing element is skipped.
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
        // The script's transform on each element is scale then rotate by layR+deg, so parts keep
        // the layout rotation and add the knob angle. The shadow underlay gets only scale and
        // layR, which keeps drop shadows from spinning with the face. Needles keep their stock
        // offset from the pivot. Other parts are centered on the live hub.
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

    companion object {
        private data class CrossCaptionGroup(
            val bodies: List<String>,
            val up: String,
            val down: String,
            val left: String,
            val right: String,
        )
    }

    private data class StageShell(
        val bodyCssW: Float,
        val bodyCssH: Float,
        val stageLeft: Float,
        val stageTop: Float,
    )

}
