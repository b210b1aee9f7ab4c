package pl.net.cylator.eremiza.map;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import java.lang.reflect.Field;

import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.controller.FrameBufferController;

public class PatchedMapView extends MapView {

	public PatchedMapView(Context context) {
		super(context);
	}

	public PatchedMapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	public void destroy() {
		try {
			Field f1 = this.getClass().getSuperclass().getDeclaredField("layoutHandler");
			Field f2 = this.getClass().getSuperclass().getDeclaredField("frameBufferController");
			f1.setAccessible(true);
			f2.setAccessible(true);

			this.getTouchGestureHandler().destroy();
			Handler h = (Handler) f1.get(this);
			h.removeCallbacksAndMessages(null);
			this.getLayerManager().finish();
			FrameBufferController m = (FrameBufferController) f2.get(this);
			m.destroy();
			this.getFrameBuffer().destroy();
			if (this.getMapScaleBar() != null)
				this.getMapScaleBar().destroy();
			this.getMapZoomControls().destroy();
			this.getModel().mapViewPosition.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			super.destroy();
		}
	}
}
