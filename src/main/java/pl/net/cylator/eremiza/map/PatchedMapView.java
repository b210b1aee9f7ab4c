/*
 * Replaces the map view teardown with one that reaches two private superclass fields by reflection
 * and destroys the view's parts one by one, falling back to the inherited destroy when any step
 * throws.
 */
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
			// The superclass of the runtime class must be MapView; a further subclass would fail
			// this field lookup and take the fallback path.
			Field layoutHandlerField = this.getClass().getSuperclass().getDeclaredField("layoutHandler");
			Field frameBufferControllerField = this.getClass().getSuperclass().getDeclaredField("frameBufferController");
			layoutHandlerField.setAccessible(true);
			frameBufferControllerField.setAccessible(true);

			this.getTouchGestureHandler().destroy();
			Handler layoutHandler = (Handler) layoutHandlerField.get(this);
			// Pending layout callbacks are dropped before the layers and buffers they could touch
			// are finished.
			layoutHandler.removeCallbacksAndMessages(null);
			this.getLayerManager().finish();
			FrameBufferController frameBufferController = (FrameBufferController) frameBufferControllerField.get(this);
			frameBufferController.destroy();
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
