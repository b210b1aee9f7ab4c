/*
 * Stand-in for AndroidGPX's GPXTrackPoint, written from the app's calls; not the library's code.
 */
package com.codebutchery.androidgpx.data;

import java.util.Date;

public class GPXTrackPoint {
    private final Float latitude;
    private final Float longitude;
    private Float elevation;
    private Date timeStamp;

    public GPXTrackPoint(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public Float getElevation() {
        return elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }
}
