/*
 * Bundles route-calculation settings into one Parcelable: a ResultStatus, several integer options
 * and four booleans. The constants give named values for the integer options, but the constructor
 * and setters store whatever int they receive. writeToParcel and readFromParcel walk the thirteen
 * fields in one fixed order, with each boolean carried as an int. Unparcelling through CREATOR
 * goes via the private Parcel constructor into readFromParcel, so the two methods have to change
 * together.
 */
package pl.galnovex.common.api.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RoadParameters implements Parcelable {

	/**
	 * Values carrying the PARAMETERS_ prefix. A freshly built instance holds 0 in every int field,
	 * and 0 equals PARAMETERS_ALLOW.
	 */
	public static final int PARAMETERS_ALLOW = 0;
	public static final int PARAMETERS_AVOID = 1;
	public static final int PARAMETERS_ASK = 2;

	/**
	 * ROAD_DEFAULT and ROAD_QUICK both equal 0, so comparing a stored value against one also
	 * matches the other.
	 */
	public static final int ROAD_DEFAULT = 0;
	public static final int ROAD_OPTIMAL = 1;
	public static final int ROAD_QUICK = 0;
	public static final int ROAD_SHORT = 2;
	public static final int ROAD_4x4 = 3;
	public static final int ROAD_CROSSCOUNTRY = 4;
	public static final int ROAD_WALK = 5;
	public static final int ROAD_EASY = 6;

	/**
	 * These values start at 2, so the zero default of roadClass matches none of them.
	 */
	public static final int ROAD_PARAMETERS_ROAD_CLASS_DO_NOT_AVOID = 2;
	public static final int ROAD_PARAMETERS_ROAD_CLASS_INTERNAL = 3;
	public static final int ROAD_PARAMETERS_ROAD_CLASS_DIRT_TRACK = 4;
	public static final int ROAD_PARAMETERS_ROAD_CLASS_DIRT_HARDENED = 5;
	public static final int ROAD_PARAMETERS_ROAD_CLASS_URBAL_LOCAL = 6;

	/**
	 * AFTER_ROAD_CALCULATE_SHOW_WHOLE_ROUTE is 0, the value actionAfterRoadCalculate holds until
	 * it is set.
	 */
	public static final int AFTER_ROAD_CALCULATE_SHOW_WHOLE_ROUTE = 0;
	public static final int AFTER_ROAD_CALCULATE_SHOW_ROUTE_DETAILS_WINDOW = 1;
	public static final int AFTER_ROAD_CALCULATE_SHOW_PLACE_NAVIGATION_ON_FIRST = 2;

	/**
	 * The fields are listed in the order the parcel methods use, and the full constructor takes
	 * its arguments in this same order.
	 */
	private ResultStatus resultStatus;
	private int ucType;
	private int ferriesParameters;
	private int tollsParameters;
	private int highwaysParameters;
	private int roadClass;
	private int uTurnDetour;
	private int borderDetour;
	private boolean roadCalculateIfStartAndEnd;
	private boolean roadCalculateOnDemand;
	private int actionAfterRoadCalculate;
	private boolean roadDisplayErrors;
	private boolean roadDisplayQuestions;

	public static final Creator<RoadParameters> CREATOR = new Creator<RoadParameters>() {
		public RoadParameters createFromParcel(Parcel in) {
			return new RoadParameters(in);
		}

		public RoadParameters[] newArray(int size) {
			return new RoadParameters[size];
		}
	};

	public RoadParameters() {

	}

	/**
	 * Thirteen positional arguments, many of them adjacent ints and booleans, so swapped arguments
	 * still compile. Match them against the field order above.
	 */
	public RoadParameters(final ResultStatus resultStatus, final int ucType, final int ferriesParameters,
			final int tollsParameters, final int highwaysParameters, final int roadClass, final int uTurnDetour,
			final int borderDetour, final boolean roadCalculateIfStartAndEnd, final boolean roadCalculateOnDemand,
			final int actionAfterRoadCalculate, final boolean roadDisplayErrors, final boolean roadDisplayQuestions) {
		super();
		this.resultStatus = resultStatus;
		this.ucType = ucType;
		this.ferriesParameters = ferriesParameters;
		this.tollsParameters = tollsParameters;
		this.highwaysParameters = highwaysParameters;
		this.roadClass = roadClass;
		this.uTurnDetour = uTurnDetour;
		this.borderDetour = borderDetour;
		this.roadCalculateIfStartAndEnd = roadCalculateIfStartAndEnd;
		this.roadCalculateOnDemand = roadCalculateOnDemand;
		this.actionAfterRoadCalculate = actionAfterRoadCalculate;
		this.roadDisplayErrors = roadDisplayErrors;
		this.roadDisplayQuestions = roadDisplayQuestions;
	}

	private RoadParameters(final Parcel parcel) {
		readFromParcel(parcel);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A mismatch would shift every later field,
	 * not just the one that was changed.
	 */
	public void readFromParcel(final Parcel parcel) {
		setResultStatus((ResultStatus) parcel.readParcelable(ResultStatus.class.getClassLoader()));
		setUcType(parcel.readInt());
		setFerriesParameters(parcel.readInt());
		setTollsParameters(parcel.readInt());
		setHighwaysParameters(parcel.readInt());
		setRoadClass(parcel.readInt());
		setuTurnDetour(parcel.readInt());
		setBorderDetour(parcel.readInt());
		// Booleans come back as readInt() > 0, so 1 gives true and 0 gives false. Any other
		// positive int would also read as true, and a negative one as false.
		setRoadCalculateIfStartAndEnd(parcel.readInt() > 0);
		setRoadCalculateOnDemand(parcel.readInt() > 0);
		setActionAfterRoadCalculate(parcel.readInt());
		setRoadDisplayErrors(parcel.readInt() > 0);
		setRoadDisplayQuestions(parcel.readInt() > 0);

	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int flags) {
		// A null ResultStatus is allowed here: writeParcelable records it as null and
		// readParcelable returns null for it.
		dest.writeParcelable(getResultStatus(), flags);
		dest.writeInt(getUcType());
		dest.writeInt(getFerriesParameters());
		dest.writeInt(getTollsParameters());
		dest.writeInt(getHighwaysParameters());
		dest.writeInt(getRoadClass());
		dest.writeInt(getuTurnDetour());
		dest.writeInt(getBorderDetour());
		// Each boolean goes out as 1 or 0 to match the > 0 test on the read side.
		dest.writeInt(isRoadCalculateIfStartAndEnd() ? 1 : 0);
		dest.writeInt(isRoadCalculateOnDemand() ? 1 : 0);
		dest.writeInt(getActionAfterRoadCalculate());
		dest.writeInt(isRoadDisplayErrors() ? 1 : 0);
		dest.writeInt(isRoadDisplayQuestions() ? 1 : 0);
	}

	public ResultStatus getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(final ResultStatus resultStatus) {
		this.resultStatus = resultStatus;
	}

	public int getUcType() {
		return ucType;
	}

	public void setUcType(final int ucType) {
		this.ucType = ucType;
	}

	public int getFerriesParameters() {
		return ferriesParameters;
	}

	public void setFerriesParameters(final int ferriesParameters) {
		this.ferriesParameters = ferriesParameters;
	}

	public int getTollsParameters() {
		return tollsParameters;
	}

	public void setTollsParameters(final int tollsParameters) {
		this.tollsParameters = tollsParameters;
	}

	public int getHighwaysParameters() {
		return highwaysParameters;
	}

	public void setHighwaysParameters(final int highwaysParameters) {
		this.highwaysParameters = highwaysParameters;
	}

	public int getRoadClass() {
		return roadClass;
	}

	public void setRoadClass(final int roadClass) {
		this.roadClass = roadClass;
	}

	public int getuTurnDetour() {
		return uTurnDetour;
	}

	public void setuTurnDetour(final int uTurnDetour) {
		this.uTurnDetour = uTurnDetour;
	}

	public int getBorderDetour() {
		return borderDetour;
	}

	public void setBorderDetour(final int borderDetour) {
		this.borderDetour = borderDetour;
	}

	public boolean isRoadCalculateIfStartAndEnd() {
		return roadCalculateIfStartAndEnd;
	}

	public void setRoadCalculateIfStartAndEnd(final boolean roadCalculateIfStartAndEnd) {
		this.roadCalculateIfStartAndEnd = roadCalculateIfStartAndEnd;
	}

	public boolean isRoadCalculateOnDemand() {
		return roadCalculateOnDemand;
	}

	public void setRoadCalculateOnDemand(final boolean roadCalculateOnDemand) {
		this.roadCalculateOnDemand = roadCalculateOnDemand;
	}

	public int getActionAfterRoadCalculate() {
		return actionAfterRoadCalculate;
	}

	public void setActionAfterRoadCalculate(final int actionAfterRoadCalculate) {
		this.actionAfterRoadCalculate = actionAfterRoadCalculate;
	}

	public boolean isRoadDisplayErrors() {
		return roadDisplayErrors;
	}

	public void setRoadDisplayErrors(final boolean roadDisplayErrors) {
		this.roadDisplayErrors = roadDisplayErrors;
	}

	public boolean isRoadDisplayQuestions() {
		return roadDisplayQuestions;
	}

	public void setRoadDisplayQuestions(final boolean roadDisplayQuestions) {
		this.roadDisplayQuestions = roadDisplayQuestions;
	}

	/**
	 * Lists every field by name, with booleans shown as true or false. A default instance prints
	 * resultStatus=null, then 0 or false for each of the rest.
	 */
	@Override
	public String toString() {
		return "RoadParameters [resultStatus=" + resultStatus + ", ucType=" + ucType + ", ferriesParameters="
				+ ferriesParameters + ", tollsParameters=" + tollsParameters + ", highwaysParameters="
				+ highwaysParameters + ", roadClass=" + roadClass + ", uTurnDetour=" + uTurnDetour + ", borderDetour="
				+ borderDetour + ", roadCalculateIfStartAndEnd=" + roadCalculateIfStartAndEnd
				+ ", roadCalculateOnDemand=" + roadCalculateOnDemand + ", actionAfterRoadCalculate="
				+ actionAfterRoadCalculate + ", roadDisplayErrors=" + roadDisplayErrors + ", roadDisplayQuestions="
				+ roadDisplayQuestions + "]";
	}

}
