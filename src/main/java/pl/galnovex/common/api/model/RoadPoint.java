/*
 * Describes one point on a route and carries it across a Parcel: a ResultStatus, a GeoPoint
 * location, a point type, a radius and an index. Both parcel methods handle status, geoPoint,
 * type, radius and index in that order. The two object fields are nested as Parcelables and read
 * with their own class loaders. CREATOR feeds the private Parcel constructor, which delegates to
 * readFromParcel.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadPoint implements Parcelable {

  /**
   * Values for roadPointType. A no-argument instance holds 0 (ROAD_START), and setRoadPointType
   * accepts any int.
   */
  public static final int ROAD_START = 0;
  public static final int ROAD_BY = 1;
  public static final int ROAD_END = 2;

  private ResultStatus resultStatus;
  private GeoPoint geoPoint;
  private int roadPointType;
  private int placeRadius;
  private int index;

  public static final Creator<RoadPoint> CREATOR = new Creator<RoadPoint>() {
    public RoadPoint createFromParcel(Parcel in) {
      return new RoadPoint(in);
    }

    public RoadPoint[] newArray(int size) {
      return new RoadPoint[size];
    }
  };

  public RoadPoint() {

  }

  public RoadPoint(final ResultStatus resultStatus,
                   final GeoPoint geoPoint,
                   final int roadPointType,
                   final int placeRadius,
                   final int index) {
    super();
    this.resultStatus = resultStatus;
    this.geoPoint = geoPoint;
    this.roadPointType = roadPointType;
    this.placeRadius = placeRadius;
    this.index = index;
  }

  private RoadPoint(final Parcel parcel) {
    readFromParcel(parcel);
  }

  public void readFromParcel(final Parcel parcel) {
    setResultStatus((ResultStatus) parcel.readParcelable(ResultStatus.class.getClassLoader()));
    // GeoPoint's class loader is passed so readParcelable can resolve that class while
    // unparcelling. A null geoPoint written on the other side comes back as null.
    setGeoPoint((GeoPoint) parcel.readParcelable(GeoPoint.class.getClassLoader()));
    setRoadPointType(parcel.readInt());
    setPlaceRadius(parcel.readInt());
    setIndex(parcel.readInt());
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Must write in the same order readFromParcel reads. Inserting a field in only one of the two
   * misaligns everything after it.
   */
  public void writeToParcel(final Parcel dest, final int flags) {

    dest.writeParcelable(getResultStatus(), flags);
    dest.writeParcelable(getGeoPoint(), flags);
    dest.writeInt(getRoadPointType());
    dest.writeInt(getPlaceRadius());
    dest.writeInt(getIndex());

  }

  public ResultStatus getResultStatus() {
    return resultStatus;
  }

  public void setResultStatus(final ResultStatus resultStatus) {
    this.resultStatus = resultStatus;
  }

  public GeoPoint getGeoPoint() {
    return geoPoint;
  }

  public void setGeoPoint(final GeoPoint geoPoint) {
    this.geoPoint = geoPoint;
  }

  public int getRoadPointType() {
    return roadPointType;
  }

  public void setRoadPointType(final int roadPointType) {
    this.roadPointType = roadPointType;
  }

  public int getPlaceRadius() {
    return placeRadius;
  }

  public void setPlaceRadius(final int placeRadius) {
    this.placeRadius = placeRadius;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(final int index) {
    this.index = index;
  }

  @Override
  public String toString() {
    return "RoadPoint [resultStatus=" + resultStatus + ", geoPoint=" + geoPoint + ", roadPointType=" + roadPointType
        + ", placeRadius=" + placeRadius + ", index=" + index + "]";
  }

}
