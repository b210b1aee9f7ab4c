/*
 * Carries a success flag and a message text as a Parcelable. The boolean travels as an int, 1 for
 * true and 0 for false, followed by the message string. readFromParcel restores both in the same
 * order, and CREATOR rebuilds an instance through the private Parcel constructor.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultStatus implements Parcelable {

  private boolean success;
  private String msg;

  public static final Creator<ResultStatus> CREATOR = new Creator<ResultStatus>() {
    public ResultStatus createFromParcel(Parcel in) {
      return new ResultStatus(in);
    }

    public ResultStatus[] newArray(int size) {
      return new ResultStatus[size];
    }
  };

  /**
   * An instance made this way starts with success false and a null msg.
   */
  public ResultStatus() {

  }

  public ResultStatus(final boolean success, final String msg) {
    super();
    this.success = success;
    this.msg = msg;
  }

  private ResultStatus(final Parcel parcel) {
    readFromParcel(parcel);
  }

  public void readFromParcel(final Parcel parcel) {
    // Any non-zero int counts as success, so the 1 written by writeToParcel reads back as true and
    // the 0 as false.
    setSuccess(parcel.readInt() != 0);
    setMsg(parcel.readString());
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(final Parcel dest, final int flags) {

    dest.writeInt(isSuccess() ? 1 : 0);
    dest.writeString(getMsg());

  }

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(final boolean success) {
    this.success = success;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(final String msg) {
    this.msg = msg;
  }

  @Override
  public String toString() {
    return "ResultStatus [success=" + success + ", msg=" + msg + "]";
  }

}
