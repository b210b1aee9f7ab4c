/*
 * Immutable latitude/longitude pair with an optional description, passed between Android
 * components as a Parcelable. The parcel holds latitude, longitude and description in that order.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Położenie geograficzne z opcjonalnym opisem
 */
public class GeoPos implements Parcelable {
    private final double latitude;
    private final double longitude;
    private final String description;

    public GeoPos(double latitude, double longitude) {
        this(latitude, longitude, null);
    }

    public GeoPos(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    private GeoPos(Parcel in) {
        // Reads in the same order writeToParcel writes; changing one without the other shifts the
        // values. A null description survives because writeString and readString carry null.
        this(in.readDouble(), in.readDouble(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GeoPos> CREATOR = new Creator<GeoPos>() {
        public GeoPos createFromParcel(Parcel in) {
            return new GeoPos(in);
        }

        public GeoPos[] newArray(int size) {
            return new GeoPos[size];
        }
    };

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDescription() {
        return description;
    }
}
