/*
 * Describes one hydrant relative to a position: its kind, pipe diameter, direction, distance,
 * coordinates and a position text, and builds a map icon for it. The icon is created lazily by
 * getIcon(Context) and cached on the instance. createIcon picks a coloured drawable by kind and
 * diameter, then the private getIcon composites it with a rotated arrow and a distance label. A
 * single text Paint is shared by all instances. Parcel support covers every field except the icon,
 * so an unparcelled copy builds its icon again on first request.
 */
package pl.net.cylator.eremiza.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.enums.HydrantKinds;

public class HydrantDescription implements Parcelable {
    /**
     * Shared by all instances and built once, from the first Context passed in; its text size
     * comes from that context's resources.
     */
    private static Paint textPaint = null;
    private Integer direction;
    private Integer distance;
    /**
     * Kind starts as OTHER and setKind maps null to OTHER, so getKind does not return null.
     */
    private HydrantKinds kind = HydrantKinds.OTHER;
    private String position;
    private Integer diameter;
    private Double latitude;
    private Double longitude;

    /**
     * Cached icon, which is not written to the parcel. It reflects the field values at the moment
     * it was built, so call createIcon again after changing kind, diameter, direction or distance.
     */
    private Drawable icon;


    public HydrantDescription(){

    }

    public Integer getDirection() {
        return direction;
    }

    public void setDirection(Integer direction) {
        this.direction = direction;
    }

    public Integer getDistance() {
        return distance;
    }

    public void setDistance(Integer distance) {
        this.distance = distance;
    }

    public HydrantKinds getKind() {
        return kind;
    }

    public void setKind(HydrantKinds kind) {
        if (kind == null)
            this.kind = HydrantKinds.OTHER;
        else
            this.kind = kind;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Integer getDiameter() {
        return diameter;
    }

    public void setDiameter(Integer diameter) {
        this.diameter = diameter;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Drawable getIcon(Context context) {
        // Builds the icon on the first call only. Later calls return the same Drawable, whatever
        // context is passed.
        if (icon == null)
            createIcon(context);
        return icon;
    }

    public void createIcon(Context context) {
        // Cleared first so the cache is rebuilt from the current fields.
        icon = null;

        // Colour steps by diameter. For pillar and underground hydrants, 100 or more is red, 80 to
        // 99 is orange and anything smaller is yellow. For wall hydrants, 52 or more is red, 25 to
        // 51 is orange and anything smaller is yellow. A null diameter falls back to yellow. For
        // example, a pillar of 80 gets pillar_orange and a pillar of 79 gets pillar_yellow.
        switch (getKind()){
            case PILLAR:
                if (getDiameter() != null) {
                    if (getDiameter() >= 100)
                        icon = getIcon(context, R.drawable.pillar_red, getDirection(), getDistance());
                    else if (getDiameter() >= 80)
                        icon = getIcon(context, R.drawable.pillar_orange, getDirection(), getDistance());
                    else
                        icon = getIcon(context, R.drawable.pillar_yellow, getDirection(), getDistance());
                }
                else
                    icon = getIcon(context, R.drawable.pillar_yellow, getDirection(), getDistance());
                break;
            case UNDERGROUND:
                if (getDiameter() != null) {
                    if (getDiameter() >= 100)
                        icon = getIcon(context, R.drawable.underground_red, getDirection(), getDistance());
                    else if (getDiameter() >= 80)
                        icon = getIcon(context, R.drawable.underground_orange, getDirection(), getDistance());
                    else
                        icon = getIcon(context, R.drawable.underground_yellow, getDirection(), getDistance());
                }
                else
                    icon = getIcon(context, R.drawable.underground_yellow, getDirection(), getDistance());
                break;
            case WALL:
                if (getDiameter() != null) {
                    if (getDiameter() >= 52)
                        icon = getIcon(context, R.drawable.wall_red, getDirection(), getDistance());
                    else if (getDiameter() >= 25)
                        icon = getIcon(context, R.drawable.wall_orange, getDirection(), getDistance());
                    else
                        icon = getIcon(context, R.drawable.wall_yellow, getDirection(), getDistance());
                }
                else
                    icon = getIcon(context, R.drawable.wall_yellow, getDirection(), getDistance());
                break;
            case OTHER:
                // OTHER uses the generic hydrant drawable whatever the diameter.
                icon = getIcon(context, R.drawable.hydrant, getDirection(), getDistance());
                break;
        }
    }

    /**
     * Lazily creates the shared Paint: black, filled, fake-bold, anti-aliased text with a white
     * shadow of radius 3. The text size is read from resources only on this first call.
     */
    private static Paint getTextPaint(Context context) {
        if (textPaint == null){
            textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(context.getResources().getDimension(R.dimen.hydrant_text_size));
            textPaint.setFakeBoldText(true);
            textPaint.setAntiAlias(true);
            textPaint.setShadowLayer(3, 0, 0, Color.WHITE);
        }
        return textPaint;
    }

    /**
     * Composites two bitmaps onto a canvas that is as tall as the icon and twice its width minus
     * 15 pixels. The arrow is rotated by direction and drawn at the top-left corner. The hydrant
     * icon is drawn starting at its width minus 15, so it ends at the right edge. For example, an
     * icon 40 wide gives a canvas 65 wide, with the icon drawn from x = 25.
     */
    private Drawable getIcon(Context context, int iconResId, Integer direction, Integer distance){
        Bitmap rotated = Utils.rotateBitmap(context.getResources(), direction, R.drawable.arrow);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), iconResId);
        Bitmap result = Bitmap.createBitmap(2*icon.getWidth()-15, icon.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(icon, icon.getWidth()-15, 0, null);
        canvas.drawBitmap(rotated, 0, 0, null);
        // Draws a label such as "120m" with its baseline at 20% of the icon width and 75% of the
        // icon height. No label is drawn when distance is null.
        if (distance != null)
            canvas.drawText(distance.toString()+"m", 0.2f*icon.getWidth(), 0.75f*icon.getHeight(), getTextPaint(context));
        return new BitmapDrawable(context.getResources(), result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor. Each nullable number is written as its
        // MIN_VALUE marker when absent and restored to null on reading; kind is written as its
        // ordinal.
        dest.writeInt(getKind() != null ? getKind().ordinal() : Integer.MIN_VALUE);
        dest.writeInt(getDirection() != null ? getDirection() : Integer.MIN_VALUE);
        dest.writeInt(getDistance() != null ? getDistance() : Integer.MIN_VALUE);
        dest.writeInt(getDiameter() != null ? getDiameter() : Integer.MIN_VALUE);
        dest.writeDouble(getLatitude() != null ? getLatitude() : Double.MIN_VALUE);
        dest.writeDouble(getLongitude() != null ? getLongitude() : Double.MIN_VALUE);
        dest.writeString(getPosition());
    }

    public static final Parcelable.Creator<HydrantDescription> CREATOR
            = new Parcelable.Creator<HydrantDescription>() {
        public HydrantDescription createFromParcel(Parcel in) {
            return new HydrantDescription(in);
        }

        public HydrantDescription[] newArray(int size) {
            return new HydrantDescription[size];
        }
    };

    /**
     * A kind marker is turned back into OTHER through setKind(null), and any other value indexes
     * values() by ordinal.
     */
    private HydrantDescription(Parcel in) {
        int kind = in.readInt();
        if (kind != Integer.MIN_VALUE)
            setKind(HydrantKinds.values()[kind]);
        else
            setKind(null);
        int direction = in.readInt();
        if (direction != Integer.MIN_VALUE)
            setDirection(direction);
        else
            setDirection(null);
        int distance = in.readInt();
        if (distance != Integer.MIN_VALUE)
            setDistance(distance);
        else
            setDistance(null);
        int diameter = in.readInt();
        if (diameter != Integer.MIN_VALUE)
            setDiameter(diameter);
        else
            setDiameter(null);
        double latitude = in.readDouble();
        // Double.MIN_VALUE is the smallest positive double, so a coordinate exactly equal to it
        // reads back as null.
        if (latitude != Double.MIN_VALUE)
            setLatitude(latitude);
        else
            setLatitude(null);
        double longitude = in.readDouble();
        if (longitude != Double.MIN_VALUE)
            setLongitude(longitude);
        else
            setLongitude(null);
        setPosition(in.readString());
    }
}
