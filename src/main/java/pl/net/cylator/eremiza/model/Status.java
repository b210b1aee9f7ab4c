/*
 * Holds a status snapshot (a state with an optional event, fix time and location) and makes it
 * Parcelable. The event is stored in three forms: statusEvent keeps its Integer number,
 * statusEventEnum caches the enum, and description keeps its text. setStatusEvent sets all three,
 * while getStatusEvent fills the cache and text lazily when only the number is present. In the
 * parcel, null position values become MIN_VALUE sentinels and turn back into null on reading.
 */
package pl.net.cylator.eremiza.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

import pl.net.cylator.eremiza.model.enums.StatusEvent;
import pl.net.cylator.eremiza.model.enums.StatusState;

public class Status implements Parcelable {
    private Double latitude;
    private Double longitude;
    private Integer accuracy;
    private Date aquireTime;

    private String description;

    private Integer statusEvent;
    /**
     * Transient cache of the enum for statusEvent; it stays null until it is set or resolved by
     * getStatusEvent.
     */
    private transient StatusEvent statusEventEnum;

    private transient StatusState state;

    public Status() {
    }

    private Status(Parcel in) {
        // Fields are read in the order writeToParcel writes them. The event travels as its enum
        // ordinal, not its number, and setStatusEvent converts it back to both forms.
        setState(StatusState.values()[in.readInt()]);
        setAquireTime(new Date(in.readLong()));

        int _statusEvent = in.readInt();
        if (_statusEvent >= 0) {
            setStatusEvent(StatusEvent.values()[_statusEvent]);
        }

        double _latitude = in.readDouble();
        if (_latitude != Double.MIN_VALUE) {
            setLatitude(_latitude);
        } else {
            setLatitude(null);
        }

        double _longitude = in.readDouble();
        if (_longitude != Double.MIN_VALUE) {
            setLongitude(_longitude);
        } else {
            setLongitude(null);
        }

        int _accuracy = in.readInt();
        if (_accuracy != Integer.MIN_VALUE) {
            setAccuracy(_accuracy);
        } else {
            setAccuracy(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(getState().ordinal());
        // A missing aquireTime is replaced by the current time, so after a round trip aquireTime
        // is never null.
        parcel.writeLong(getAquireTime() != null ? getAquireTime().getTime() : Calendar.getInstance().getTimeInMillis());
        // -1 marks no event; the reader skips setStatusEvent for negative values, which leaves the
        // event fields null.
        parcel.writeInt(getStatusEvent() != null ? getStatusEvent().ordinal() : -1);
        parcel.writeDouble(getLatitude() != null ? getLatitude() : Double.MIN_VALUE);
        parcel.writeDouble(getLongitude() != null ? getLongitude() : Double.MIN_VALUE);
        parcel.writeInt(getAccuracy() != null ? getAccuracy() : Integer.MIN_VALUE);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        public Status createFromParcel(Parcel in) {
            return new Status(in);
        }

        public Status[] newArray(int size) {
            return new Status[size];
        }
    };


    public Date getAquireTime() {
        return aquireTime;
    }

    public void setAquireTime(Date aquireTime) {
        this.aquireTime = aquireTime;
    }

    public StatusEvent getStatusEvent() {
        if (statusEventEnum == null && statusEvent != null) {
            statusEventEnum = StatusEvent.fromNumber(statusEvent);
            // If the number matches no enum, description is cleared and the cache stays null, so
            // the lookup repeats on each call.
            description = (statusEventEnum != null) ? statusEventEnum.toString() : null;
        }

        return statusEventEnum;
    }

    public void setStatusEvent(StatusEvent statusEvent) {
        statusEventEnum = statusEvent;
        this.statusEvent = (statusEvent != null) ? statusEvent.getNumber() : null;
        description = (statusEvent != null) ? statusEvent.toString() : null;
    }

    public StatusState getState() {
        return state;
    }

    public void setState(StatusState state) {
        this.state = state;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Integer getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Integer accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public String toString() {
        // Prints the stored event number, not the enum name or description, and falls back to
        // Object.toString() without an event.
        return (statusEvent != null) ? statusEvent.toString() : super.toString();
    }
}
