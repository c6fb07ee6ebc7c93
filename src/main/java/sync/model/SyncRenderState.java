/*
 * Owns the overlay, glow, shadow and outline filters for one item; the getters create overlay,
 * glow and shadow on first use. Visibility and scale are stored so that an overlay made later
 * picks them up, and are also pushed to an existing one. release frees each filter and nulls it,
 * so the next getter builds a fresh one.
 */
package sync.model;

import render.filter.GlowFilter;
import render.filter.OutlineFilter;
import render.filter.OverlayFilter;
import render.filter.ShadowFilter;

public class SyncRenderState {




	private boolean  visible;
	private float scale;
	private OverlayFilter overlay;
	private GlowFilter glow;
	private ShadowFilter shadow;
	private OutlineFilter outline;



	public  void setVisible(boolean visible){
		this.visible =visible;
		if (overlay != null) {
			overlay.setVisible(visible);
		}

	}

	public GlowFilter getGlow(){
		if(glow ==null){
			createGlow();
		}

		return  glow;
	}

	public ShadowFilter getShadow() {
		if(shadow ==null){
			createShadow();
		}
		return shadow;
	}


	public OverlayFilter getOverlay() {
		if(overlay ==null){
			createOverlay();
		}

		return overlay;
	}


	public void createOverlay() {
		// Frees the current overlay before replacing it, then copies the stored visibility and
		// scale.
		if (overlay != null) {
			overlay.release();
		}
		overlay = new OverlayFilter();
		overlay.setVisible(visible);
		overlay.setScale(scale);
		overlay.setActive(true);
	}




	public void createGlow(){
		glow = new GlowFilter(0.003f,0.f ,2.135f);
		glow.setActive(true );

	}

	public void  createShadow(){
		shadow = new ShadowFilter(0.0f,0.004f,2.135f);
		shadow.setActive(true);
	}



	public  void release(){

		// Each filter is released and nulled on its own, so a partly built state is handled.
		if(overlay!=null){
			overlay.release();
			overlay =null;
		}
		if(glow!= null){
			glow.release();
			glow =null;
		}

		if(shadow!=null){
			shadow.release();
			shadow =null;
		}
		if(outline!=null){
			outline.release();
			outline =null;
		}

	}

	public void setScale(float ratio) {
		this.scale = ratio;
		if(overlay!=null){
			overlay.setScale(ratio);
		}
	}
}
