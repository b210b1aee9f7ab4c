/*
 * Groups a ResultStatus with three Uri values and passes them through a Parcel. writeToParcel
 * emits the status, then content_atm, content_bin and content_nav. readFromParcel reads them back
 * in that same sequence and assigns the Uri fields directly rather than through their setters.
 */
package pl.galnovex.common.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class RoadSave implements Parcelable {

	private ResultStatus resultStatus;
	/**
	 * Exposed as getContentAtm and setContentAtm, and likewise for bin and nav. Each may be null,
	 * since the constructor and setters store whatever they are given.
	 */
	private Uri content_atm;
	private Uri content_bin;
	private Uri content_nav;

	public static final Creator<RoadSave> CREATOR = new Creator<RoadSave>() {
		public RoadSave createFromParcel(Parcel in) {
			return new RoadSave(in);
		}

		public RoadSave[] newArray(int size) {
			return new RoadSave[size];
		}
	};

	public RoadSave() {

	}

	public RoadSave(final ResultStatus resultStatus, final Uri content_atm, final Uri content_bin,
			final Uri content_nav) {
		super();
		this.resultStatus = resultStatus;
		this.content_atm = content_atm;
		this.content_bin = content_bin;
		this.content_nav = content_nav;
	}

	/**
	 * Public here, so a RoadSave can also be built directly from a Parcel positioned at its first
	 * field.
	 */
	public RoadSave(final Parcel parcel) {
		readFromParcel(parcel);
	}

	public void readFromParcel(final Parcel parcel) {
		setResultStatus((ResultStatus) parcel.readParcelable(ResultStatus.class.getClassLoader()));
		content_atm = parcel.readParcelable(ResultStatus.class.getClassLoader());
		content_bin = parcel.readParcelable(ResultStatus.class.getClassLoader());
		content_nav = parcel.readParcelable(ResultStatus.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeParcelable(getResultStatus(), flags);
		dest.writeParcelable(content_atm, flags);
		dest.writeParcelable(content_bin, flags);
		dest.writeParcelable(content_nav, flags);
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(final ResultStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

	public Uri getContentAtm() {
		return content_atm;
	}

	public void setContentAtm(final Uri content) {
		this.content_atm = content;
	}

	public Uri getContentBin() {
		return content_bin;
	}

	public void setContentBin(final Uri content) {
		this.content_bin = content;
	}

	public Uri getContentNav() {
		return content_nav;
	}

	public void setContentNav(final Uri content) {
		this.content_nav = content;
	}

	@Override
	public String toString() {
		// The three Uris are printed without labels after content=, in atm, bin, nav order. A
		// default instance gives content=null, null, null.
		return "RoadSave [resultStatus=" + resultStatus + ", content=" + content_atm + ", " + content_bin + ", "
				+ content_nav + "]";
	}

}
