package pl.net.cylator.eremiza.service.ipc;

import android.location.Location;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.model.SyncMessage;

interface ITerminalServiceCallback {
    void handleNewGpsData(in Location location, int reportingState);
    void handleNewSyncMessage(in SyncMessage message);
    void handleMediaEntryChanged(in MediaEntry mediaEntry, boolean processed);
    void handleNewGpxTrackPoint(in GeoPos p, float distance);
}
