/*
 * Holds one person's alarm state (bsis id and name, times, commander and driver flags) as plain
 * bean properties. Status and alarming method are kept as Integer codes with transient cached
 * enums. Setters update both forms; getters decode the code on first use and return null when no
 * code is set, applying no default.
 */
package pl.net.cylator.eremiza.model;

import java.util.Date;

import pl.net.cylator.eremiza.model.enums.AlarmNotificationStatus;
import pl.net.cylator.eremiza.model.enums.AlarmingMethod;

public class AlarmedPerson {
	
	private long bsisId;
	
	private String bsisName;
	
	private Date aquired;
	
	private Date callTime;
	
	private Date mobileDelivered;
	
	private boolean commander;
	
	private boolean driver;
	
	/**
	 * Numeric form behind statusEnum; null means no status has been set.
	 */
	private Integer status;
	
	private transient AlarmNotificationStatus statusEnum;

	private Integer alarmMethod;
	
	private transient AlarmingMethod alarmMethodEnum;

	public long getBsisId() {
		return bsisId;
	}

	public void setBsisId(long bsisId) {
		this.bsisId = bsisId;
	}

	public String getBsisName() {
		return bsisName;
	}

	public void setBsisName(String bsisName) {
		this.bsisName = bsisName;
	}

	public Date getAquired() {
		return aquired;
	}

	public void setAquired(Date aquired) {
		this.aquired = aquired;
	}

	public Date getCallTime() {
		return callTime;
	}

	public void setCallTime(Date callTime) {
		this.callTime = callTime;
	}

	public Date getMobileDelivered() {
		return mobileDelivered;
	}

	public void setMobileDelivered(Date mobileDelivered) {
		this.mobileDelivered = mobileDelivered;
	}

	public boolean isCommander() {
		return commander;
	}

	public void setCommander(boolean commander) {
		this.commander = commander;
	}

	public boolean isDriver() {
		return driver;
	}

	public void setDriver(boolean driver) {
		this.driver = driver;
	}

	/**
	 * Decodes once and caches the result; stays null while status is null.
	 */
	public AlarmNotificationStatus getStatus() {
		if(statusEnum == null && this.status != null) {
			statusEnum = AlarmNotificationStatus.fromNumber(this.status);
		}
		return statusEnum;
	}

	/**
	 * Passing null clears both the enum and its number.
	 */
	public void setStatus(AlarmNotificationStatus status) {
		this.statusEnum = status;
		this.status = this.statusEnum != null ? this.statusEnum.getNumber() : null;
	}

	/**
	 * Same lazy decode and cache as getStatus, over the alarm method code.
	 */
	public AlarmingMethod getAlarmMethod() {
		if(alarmMethodEnum == null && this.alarmMethod != null) {
			alarmMethodEnum = AlarmingMethod.fromNumber(this.alarmMethod);
		}
		return alarmMethodEnum;
	}

	/**
	 * Passing null clears both the enum and its number.
	 */
	public void setAlarmMethod(AlarmingMethod alarmMethod) {
		this.alarmMethodEnum = alarmMethod;
		this.alarmMethod = this.alarmMethodEnum != null ? this.alarmMethodEnum.getNumber() : null;
	}
}
