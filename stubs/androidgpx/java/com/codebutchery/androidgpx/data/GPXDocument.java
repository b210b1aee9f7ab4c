/*
 * Stand-in for AndroidGPX's GPXDocument, written from the app's calls; not the library's code.
 * Only tracks are kept; the app passes null waypoints and routes.
 */
package com.codebutchery.androidgpx.data;

import java.util.List;

public class GPXDocument {
    private final List<GPXTrack> tracks;
    private String filePath;
    private float distance;

    public GPXDocument(List<?> waypoints, List<GPXTrack> tracks, List<?> routes) {
        this.tracks = tracks;
    }

    public List<GPXTrack> getTracks() {
        return tracks;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
