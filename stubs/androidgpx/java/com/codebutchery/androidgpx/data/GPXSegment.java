/*
 * Stand-in for AndroidGPX's GPXSegment, written from the app's calls; not the library's code.
 */
package com.codebutchery.androidgpx.data;

import java.util.ArrayList;
import java.util.List;

public class GPXSegment {
    private final List<GPXTrackPoint> trackPoints = new ArrayList<>();

    public void addPoint(GPXTrackPoint point) {
        trackPoints.add(point);
    }

    public List<GPXTrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
