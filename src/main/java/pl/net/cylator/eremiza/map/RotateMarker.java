/*
 * Map marker that can draw its bitmap rotated about the bitmap's centre and keeps fractional
 * offsets. draw projects the position to pixels at the current zoom and centres the bitmap on it
 * plus the offsets. It skips a bitmap that lies outside the canvas and rotates the native Android
 * canvas only around the single bitmap draw.
 */
package pl.net.cylator.eremiza.map;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Rectangle;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;

import pl.net.cylator.eremiza.framework.Utils;

public class RotateMarker extends Marker {

	private float rotation;

	/**
	 * draw uses these fields, which start at zero; offsets given only to the constructor reach the
	 * superclass but not draw.
	 */
	private double verticalOffset;
	private double horizontalOffset;

	public RotateMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
		super(latLong, bitmap, horizontalOffset, verticalOffset);
	}

	public void setVerticalOffset(double verticalOffset) {
		this.verticalOffset = verticalOffset;
		super.setVerticalOffset((int) verticalOffset);
	}

	public void setHorizontalOffset(double horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
		super.setHorizontalOffset((int) horizontalOffset);
	}

	/**
	 * Degrees clockwise, as taken by Android's Canvas.rotate; values of 0 or below draw the bitmap
	 * unrotated.
	 */
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {

		try {

			if (this.getLatLong() == null || this.getBitmap() == null)
				return;

			long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
			double pixelX = MercatorProjection.longitudeToPixelX(this.getLatLong().longitude, mapSize);
			double pixelY = MercatorProjection.latitudeToPixelY(this.getLatLong().latitude, mapSize);
			double absoluteHalfBitmapWidth = this.getBitmap().getWidth() / 2.0;
			double absoluteHalfBitmapHeight = this.getBitmap().getHeight() / 2.0;
			// Example: a point 100 px from the canvas's left edge, a 40 px wide bitmap and zero
			// offset give left 80 and right 120.
			int left = (int) Math.round(pixelX - topLeftPoint.x - absoluteHalfBitmapWidth + this.horizontalOffset);
			int top = (int) Math.round(pixelY - topLeftPoint.y - absoluteHalfBitmapHeight + this.verticalOffset);
			int right = left + this.getBitmap().getWidth();
			int bottom = top + this.getBitmap().getHeight();
			Rectangle bitmapRectangle = new Rectangle(left, top, right, bottom);
			Rectangle canvasRectangle = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
			if (!canvasRectangle.intersects(bitmapRectangle))
				return;

			// with rotation
			if (rotation > 0) {
				android.graphics.Canvas nativeCanvas = AndroidGraphicFactory.getCanvas(canvas);
				// save and restore keep the rotation from affecting later drawing on the shared
				// canvas.
				nativeCanvas.save();
				nativeCanvas.rotate(rotation, (float) bitmapRectangle.getCenterX(),
						(float) bitmapRectangle.getCenterY());
				canvas.drawBitmap(this.getBitmap(), left, top);
				nativeCanvas.restore();
			}
			// no rotation
			else
				canvas.drawBitmap(this.getBitmap(), left, top);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Utils.log(e);
		}
	}
}
