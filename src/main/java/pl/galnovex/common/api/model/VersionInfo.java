/*
 * Carries a ResultStatus and four version integers across a Parcel: major and minor version, major
 * and minor build. writeToParcel writes the status first as a nested Parcelable, then the four
 * ints. readFromParcel reads them in that same order, and both CREATOR and the public Parcel
 * constructor go through readFromParcel.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo implements Parcelable {

  private ResultStatus resultStatus;
  private int majorVersion;
  private int minorVersion;
  private int majorBuild;
  private int minorBuild;

  public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
    public VersionInfo createFromParcel(Parcel in) {
      return new VersionInfo(in);
    }

    public VersionInfo[] newArray(int size) {
      return new VersionInfo[size];
    }
  };

  /**
   * Leaves resultStatus null and all four numbers 0, and the parcel methods accept these values as
   * they are.
   */
  public VersionInfo() {
  }

  public VersionInfo(final ResultStatus resultStatus,
                     final int majorVersion,
                     final int minorVersion,
                     final int majorBuild,
                     final int minorBuild) {
    super();
    this.resultStatus = resultStatus;
    this.majorVersion = majorVersion;
    this.minorVersion = minorVersion;
    this.majorBuild = majorBuild;
    this.minorBuild = minorBuild;
  }

  public VersionInfo(final Parcel parcel) {
    readFromParcel(parcel);
  }

  /**
   * The order is status, majorVersion, minorVersion, majorBuild, minorBuild. If the reads of
   * minorVersion and majorBuild were swapped, values written as 2, 5, 10, 3 would come back as 2,
   * 10, 5, 3.
   */
  public void readFromParcel(final Parcel parcel) {
    setResultStatus((ResultStatus) parcel.readParcelable(ResultStatus.class.getClassLoader()));
    setMajorVersion(parcel.readInt());
    setMinorVersion(parcel.readInt());
    setMajorBuild(parcel.readInt());
    setMinorBuild(parcel.readInt());
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel dest, final int flags) {

    dest.writeParcelable(getResultStatus(), flags);
    dest.writeInt(getMajorVersion());
    dest.writeInt(getMinorVersion());
    dest.writeInt(getMajorBuild());
    dest.writeInt(getMinorBuild());

  }

  public ResultStatus getResultStatus() {
    return resultStatus;
  }

  public void setResultStatus(final ResultStatus resultStatus) {
    this.resultStatus = resultStatus;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(final int majorVersion) {
    this.majorVersion = majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(final int minorVersion) {
    this.minorVersion = minorVersion;
  }

  public int getMajorBuild() {
    return majorBuild;
  }

  public void setMajorBuild(final int majorBuild) {
    this.majorBuild = majorBuild;
  }

  public int getMinorBuild() {
    return minorBuild;
  }

  public void setMinorBuild(final int minorBuild) {
    this.minorBuild = minorBuild;
  }

  @Override
  public String toString() {
    // Prints each field with its name, for example majorVersion=2, minorVersion=5, majorBuild=10,
    // minorBuild=3 for the values above.
    return "VersionInfo [resultStatus=" + resultStatus + ", majorVersion=" + majorVersion + ", minorVersion="
        + minorVersion + ", majorBuild=" + majorBuild + ", minorBuild=" + minorBuild + "]";
  }

}
