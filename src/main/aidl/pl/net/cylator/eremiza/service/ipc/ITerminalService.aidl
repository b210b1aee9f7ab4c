package pl.net.cylator.eremiza.service.ipc;

import pl.net.cylator.eremiza.model.Alarm;
import pl.net.cylator.eremiza.model.GeoPos;
import pl.net.cylator.eremiza.model.MediaEntry;
import pl.net.cylator.eremiza.service.ipc.ITerminalServiceCallback;
import pl.net.cylator.eremiza.service.ipc.ServiceConfiguration;

interface ITerminalService {
    void registerCallback(ITerminalServiceCallback callback);
    void unregisterCallback(ITerminalServiceCallback callback);
    void configure(in ServiceConfiguration configuration, boolean forceConfigure);
    int getLocationReportingState();
    void setLocationReporting(int state, int alarmDurationSec, int defaultDurationSec);
    void setPrevLocationReporting();
    void showOngoingAlarm(in Alarm alarm, boolean showConfirmation);
    void setConnectionState(boolean isNetworkConnected);
    void sendMedia(in MediaEntry entry);
    void clearMediaQueue();
    List<GeoPos> getGpxRecording();
    int getGpxRecordingState();
    void startGpxRecording(boolean continuePrevious);
    void stopGpxRecording(boolean clearGpx);
    void showStatusButton(boolean automapaPosition);
    void dismissStatusButton();
}
