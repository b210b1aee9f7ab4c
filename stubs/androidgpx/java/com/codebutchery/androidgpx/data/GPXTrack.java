/*
 * Stand-in for AndroidGPX's GPXTrack, written from the app's calls; not the library's code.
 */
package com.codebutchery.androidgpx.data;

import java.util.ArrayList;
import java.util.List;

public class GPXTrack {
    private final List<GPXSegment> segments = new ArrayList<>();

    public void addSegment(GPXSegment segment) {
        segments.add(segment);
    }

    public List<GPXSegment> getSegments() {
        return segments;
    }
}
