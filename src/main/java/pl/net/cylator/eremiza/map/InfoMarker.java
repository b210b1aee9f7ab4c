/*
 * A map marker that switches between its normal icon and an info bubble when tapped. While the
 * bubble is open, the bubble layout, filled with the marker icon, an optional image, a title and a
 * description, is drawn into a bitmap. That bitmap replaces the marker bitmap and is lifted so the
 * two bottom edges line up. The original bitmap is kept in a field with an extra reference count,
 * so hideInfoWindow can restore it and onDestroy releases it.
 */
package pl.net.cylator.eremiza.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Utils;

public class InfoMarker extends RotateMarker {
    private Activity activity;
    private View infoWindow;
    private boolean isInfoWindowVisible = false;
    private String title;
    private String description;
    /**
     * The marker's own image, kept apart from the bubble bitmap that the superclass shows while
     * the bubble is open.
     */
    private Bitmap bitmap;
    /**
     * Drawable form of the marker icon, reused as the icon inside the bubble.
     */
    private Drawable marker;
    private Drawable image;

	public InfoMarker(Activity activity){
	    this(activity, null, null, 0, 0);
	}
	
	public InfoMarker(Activity activity, LatLong latLong, Bitmap bitmap, int anchorX, int anchorY) {
		super(latLong, bitmap, anchorX, anchorY);
		this.activity = activity;
		this.bitmap = bitmap;
	}
	
	public void setTitle(String t){
	    title = t;
	}
	
	public String getTitle(){
	    return title;
	}
	
	public void setDescription(String d){
	    description = d;
	}
	
	public String getDescription(){
	    return description;
	}
	
	public void setImage(Drawable img) {
	    image = img;
	}
	
	public synchronized void setMarker(Drawable drawable) {
        this.marker = drawable;
        // Replaces the restore target too, so hideInfoWindow goes back to this new icon.
        bitmap = AndroidGraphicFactory.convertToBitmap(drawable);
        super.setBitmap(bitmap);
    }
	
	public boolean isInfoWindowVisible(){
	    return isInfoWindowVisible;
	}
	
	/**
	 * Opens the marker's info window.
	 */
	public void showInfoWindow(){
		if (!isInfoWindowVisible){
			isInfoWindowVisible = true;
			View view = getInfoWindow();
	        ImageView markerImageView = (ImageView)view.findViewById(R.id.bubble_marker);
	        ImageView imageView = (ImageView)view.findViewById(R.id.bubble_image);
			TextView titleText = (TextView)view.findViewById(R.id.bubble_title);
			TextView descText = (TextView)view.findViewById(R.id.bubble_description);

            markerImageView.setImageDrawable(marker);
            if (image!=null){
                imageView.setImageDrawable(image);
                imageView.setVisibility(ImageView.VISIBLE);
            } else {
                imageView.setVisibility(ImageView.GONE);
            }
            if (Utils.isStringNullOrEmpty(title)){
                titleText.setText("");
            } else {
                // Line breaks of any style are turned into <BR>, because HTML parsing would
                // otherwise fold them into spaces; the title may itself contain HTML markup.
                titleText.setText(Html.fromHtml(title.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<BR>"), Html.FROM_HTML_MODE_LEGACY));
            }
            if (Utils.isStringNullOrEmpty(description)) {
                descText.setText("");
            } else {
                descText.setText(Html.fromHtml(description.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "<BR>"), Html.FROM_HTML_MODE_LEGACY));
            }
			try {
				if (getBitmap() != null) {
                    // Raises the marker bitmap's count before it is swapped out, so it stays
                    // usable for hideInfoWindow and is released in onDestroy.
                    getBitmap().incrementRefCount();
                    super.setBitmap(viewToBitmap(activity, view));
                    if (getBitmap() != null && bitmap != null && !bitmap.isDestroyed()) {
                        // Raises the bubble by half the height difference: a 200 px bubble over a
                        // 40 px marker gives -100 + 20 = -80.
                        setVerticalOffset(-getBitmap().getHeight()/2.0 + bitmap.getHeight()/2.0);
                        requestRedraw();
                    }
				}
			} catch (Exception e){
                Utils.log(e);
			}
		}
	}
	
	/**
	 * Closes the marker's info window.
	 */
	public void hideInfoWindow(){
		if (isInfoWindowVisible){
            // If the marker bitmap has already been destroyed, nothing changes and the bubble
            // stays marked as visible.
            if (bitmap!=null && !bitmap.isDestroyed()) {
                isInfoWindowVisible = false;
                super.setBitmap(bitmap);  //back to the marker image
                setVerticalOffset(0);
                requestRedraw();
            }
		}
	}

    public void toggleInfoWindow() {
        if (isInfoWindowVisible)
            hideInfoWindow();
        else
            showInfoWindow();
    }

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		if (bitmap != null)
			bitmap.decrementRefCount();
	}
	
	@Override public boolean onTap(LatLong geoPoint, Point viewPosition, Point tapPoint) {
		if (contains(viewPosition, tapPoint)){
		    toggleInfoWindow();
		    return true;
		} else 
		    return false;
	}

	/**
	 * @return bubble view, inflated from the infoWindow layout defined in XML
	 * when first needed, and having its data set in showInfoWindow()
	 */
	private View getInfoWindow(){
        if (infoWindow==null){
    		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    		// Inflated once and reused; with a non-null root the inflater attaches the layout and
    		// returns that LinearLayout wrapper.
    		infoWindow = inflater.inflate(R.layout.bonuspack_bubble, new LinearLayout(activity));
        }
        return infoWindow;
	}

    private Bitmap viewToBitmap(Context context, View view) {
        view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec.getSize(view.getMeasuredHeight()));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.setDrawingCacheEnabled(true);
        // The cache bitmap is copied because turning the drawing cache off on the next line
        // destroys it.
        Drawable d = new BitmapDrawable(context.getResources(), android.graphics.Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);
        return AndroidGraphicFactory.convertToBitmap(d);
    }
}
