/*
 * Holds a routing result, made of a ResultStatus plus integer state, length, time and point count,
 * and moves it through a Parcel. writeToParcel and readFromParcel handle the fields in one fixed
 * order: status, state, length, time, points. CREATOR routes unparcelling through the private
 * Parcel constructor into readFromParcel. Any new field must therefore be inserted at the same
 * position in both methods.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadInfo implements Parcelable {

  /**
   * Named values for the state field. setState stores any int without checking it against them. A
   * RoadInfo from the no-argument constructor has state 0, which is EMPTY.
   */
  public static final int EMPTY = 0;
  public static final int HAS_POINTS = 1;
  public static final int READY_FOR_CALCULATE = 2;
  public static final int CALCULATE_IN_PROGRESS = 4;
  public static final int CALCULATED = 6;

  private ResultStatus resultStatus;
  private int state;
  private int roadLength;
  private int roadTime;
  private int roadPoints;

  public static final Creator<RoadInfo> CREATOR = new Creator<RoadInfo>() {
    public RoadInfo createFromParcel(Parcel in) {
      return new RoadInfo(in);
    }

    public RoadInfo[] newArray(int size) {
      return new RoadInfo[size];
    }
  };

  public RoadInfo() {

  }

  public RoadInfo(final ResultStatus resultStatus,
                  final int state,
                  final int roadLength,
                  final int roadTime,
                  final int roadPoints) {
    super();
    this.resultStatus = resultStatus;
    this.state = state;
    this.roadLength = roadLength;
    this.roadTime = roadTime;
    this.roadPoints = roadPoints;
  }

  /**
   * Private, so callers unparcel through CREATOR rather than calling this directly.
   */
  private RoadInfo(final Parcel parcel) {
    readFromParcel(parcel);
  }

  public void readFromParcel(final Parcel parcel) {
    setResultStatus((ResultStatus) parcel.readParcelable(ResultStatus.class.getClassLoader()));
    setState(parcel.readInt());
    setRoadLength(parcel.readInt());
    setRoadTime(parcel.readInt());
    setRoadPoints(parcel.readInt());
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel dest, final int flags) {

    // The status goes out as a nested Parcelable, so a null status round-trips as null. The four
    // ints follow it in the order readFromParcel expects.
    dest.writeParcelable(getResultStatus(), flags);
    dest.writeInt(getState());
    dest.writeInt(getRoadLength());
    dest.writeInt(getRoadTime());
    dest.writeInt(getRoadPoints());

  }

  public ResultStatus getResultStatus() {
    return resultStatus;
  }

  public void setResultStatus(final ResultStatus resultStatus) {
    this.resultStatus = resultStatus;
  }

  public int getState() {
    return state;
  }

  public void setState(final int state) {
    this.state = state;
  }

  public int getRoadLength() {
    return roadLength;
  }

  public void setRoadLength(final int roadLength) {
    this.roadLength = roadLength;
  }

  public int getRoadTime() {
    return roadTime;
  }

  public void setRoadTime(final int roadTime) {
    this.roadTime = roadTime;
  }

  public int getRoadPoints() {
    return roadPoints;
  }

  public void setRoadPoints(final int roadPoints) {
    this.roadPoints = roadPoints;
  }

  @Override
  public String toString() {
    return "RoadInfo [resultStatus=" + resultStatus + ", state=" + state + ", roadLength=" + roadLength + ", roadTime="
        + roadTime + ", roadPoints=" + roadPoints + "]";
  }

}
