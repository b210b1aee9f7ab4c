/*
 * Holds a longitude/latitude pair of doubles and carries it across Android Parcels. writeToParcel
 * writes longitude and then latitude, and readFromParcel reads them back in that same order.
 * CREATOR rebuilds instances through the private Parcel constructor, which delegates to
 * readFromParcel, so changing the order in only one of the two methods would silently swap the
 * coordinates.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {

  private double longitude;
  private double latitude;

  /**
   * The platform looks this factory up to unparcel instances; createFromParcel goes through the
   * private constructor and so through readFromParcel.
   */
  public static final Creator<GeoPoint> CREATOR = new Creator<GeoPoint>() {
    public GeoPoint createFromParcel(Parcel in) {
      return new GeoPoint(in);
    }

    public GeoPoint[] newArray(int size) {
      return new GeoPoint[size];
    }
  };

  /**
   * Both coordinates stay at 0.0 until the setters are called.
   */
  public GeoPoint() {

  }

  public GeoPoint(final double longitude, final double latitude) {
    super();
    this.longitude = longitude;
    this.latitude = latitude;
  }

  private GeoPoint(final Parcel parcel) {
    readFromParcel(parcel);
  }

  /**
   * The caller must pass a Parcel positioned at the start of this object's data, because the two
   * doubles are read without any marker.
   */
  public void readFromParcel(final Parcel parcel) {
    setLongitude(parcel.readDouble());
    setLatitude(parcel.readDouble());
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel dest, final int flags) {

    dest.writeDouble(getLongitude());
    dest.writeDouble(getLatitude());

  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(final double longitude) {
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(final double latitude) {
    this.latitude = latitude;
  }

  @Override
  public String toString() {
    return "GeoPoint [longitude=" + longitude + ", latitude=" + latitude + "]";
  }

}
