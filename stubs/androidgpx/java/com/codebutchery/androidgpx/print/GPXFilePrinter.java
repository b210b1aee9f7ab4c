/*
 * Stand-in for AndroidGPX's GPXFilePrinter, written from the app's calls; not the library's code.
 * Writes the document's tracks as a GPX 1.1 file: one <trkseg> per segment, times in UTC.
 */
package com.codebutchery.androidgpx.print;

import com.codebutchery.androidgpx.data.GPXDocument;
import com.codebutchery.androidgpx.data.GPXSegment;
import com.codebutchery.androidgpx.data.GPXTrack;
import com.codebutchery.androidgpx.data.GPXTrackPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class GPXFilePrinter {

    public interface GPXFilePrinterListener {
        void onGPXPrintStarted();

        void onGPXPrintError(String message);

        void onGPXPrintCompleted();
    }

    private final GPXDocument document;
    private final String path;
    private final GPXFilePrinterListener listener;

    public GPXFilePrinter(GPXDocument document, String path, GPXFilePrinterListener listener) {
        this.document = document;
        this.path = path;
        this.listener = listener;
    }

    public void print() {
        listener.onGPXPrintStarted();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<gpx version=\"1.1\" creator=\"e-Remiza\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            for (GPXTrack track : document.getTracks()) {
                w.write(" <trk>\n");
                for (GPXSegment segment : track.getSegments()) {
                    w.write("  <trkseg>\n");
                    for (GPXTrackPoint p : segment.getTrackPoints()) {
                        w.write("   <trkpt lat=\"" + p.getLatitude() + "\" lon=\"" + p.getLongitude() + "\">");
                        if (p.getElevation() != null) {
                            w.write("<ele>" + p.getElevation() + "</ele>");
                        }
                        if (p.getTimeStamp() != null) {
                            w.write("<time>" + utc.format(p.getTimeStamp()) + "</time>");
                        }
                        w.write("</trkpt>\n");
                    }
                    w.write("  </trkseg>\n");
                }
                w.write(" </trk>\n");
            }
            w.write("</gpx>\n");
        } catch (IOException e) {
            listener.onGPXPrintError(e.getMessage());
            return;
        }
        listener.onGPXPrintCompleted();
    }
}
