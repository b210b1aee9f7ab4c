/*
 * Wraps a single integer version level as a Parcelable. writeToParcel writes that one int and
 * readFromParcel reads it back, so any field added later has to be handled in both methods and in
 * the same position.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiVersionInfo implements Parcelable {

	private int versionLevel;

	public static final Creator<ApiVersionInfo> CREATOR = new Creator<ApiVersionInfo>() {
		public ApiVersionInfo createFromParcel(Parcel in) {
			return new ApiVersionInfo(in);
		}

		public ApiVersionInfo[] newArray(int size) {
			return new ApiVersionInfo[size];
		}
	};

	public ApiVersionInfo() {
	}

	public ApiVersionInfo(final int versionLevel) {
		super();
		this.versionLevel = versionLevel;
	}

	public ApiVersionInfo(final Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Public, so an existing instance can be refilled in place. It consumes exactly one int from
	 * the parcel's current position.
	 */
	public void readFromParcel(final Parcel parcel) {
		setVersionLevel(parcel.readInt());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(getVersionLevel());
	}

	public int getVersionLevel() {
		return versionLevel;
	}

	public void setVersionLevel(final int versionLevel) {
		this.versionLevel = versionLevel;
	}

	@Override
	public String toString() {
		return "ApiVersionInfo [versionLevel=" + versionLevel + "]";
	}

}
