/*
 * Stand-in for the AutoMapa navigation app's API_V2 service (action "pl.galnovex.automapa.API_V2"), written from the
 * app's calls; not the vendor's code. Only the members the app calls: it keeps the registered callback, answers init
 * with a successful onInit, "Already running" when AutoMapa runs and "OK" when it doesn't (after any init it runs),
 * and keeps the road calls it gets (deleteRoad, setRoadPoint, calculateRoad) for a test to read; unregisterCallback
 * and close are accepted.
 */
package stub.automapa;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.galnovex.common.api.AutomapaApiV2;
import pl.galnovex.common.api.AutomapaApiV2Callback;
import pl.galnovex.common.api.model.ResultStatus;
import pl.galnovex.common.api.model.RoadPoint;

public class AutomapaApi extends AutomapaApiV2.Stub {

    public static final String ACTION = "pl.galnovex.automapa.API_V2";
    public static final String PACKAGE = "pl.galnovex.automapa";

    /** The road calls in the order they came: "deleteRoad", "setRoadPoint", "calculateRoad". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The points handed to setRoadPoint, in order. */
    public final List<RoadPoint> roadPoints = new CopyOnWriteArrayList<>();

    /** Whether AutoMapa runs; a test sets it when it lists AutoMapa's process as running. */
    public volatile boolean running;

    private volatile AutomapaApiV2Callback callback;

    @Override
    public void registerCallback(AutomapaApiV2Callback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback() {
        callback = null;
    }

    @Override
    public void init(boolean bringToFront) throws RemoteException {
        AutomapaApiV2Callback c = callback;
        boolean wasRunning = running;
        running = true;
        if (c != null) {
            c.onInit(new ResultStatus(true, wasRunning ? "Already running" : "OK"));
        }
    }

    @Override
    public void deleteRoad() {
        calls.add("deleteRoad");
    }

    @Override
    public void setRoadPoint(RoadPoint roadPoint) {
        calls.add("setRoadPoint");
        roadPoints.add(roadPoint);
    }

    @Override
    public void calculateRoad() {
        calls.add("calculateRoad");
    }

    @Override
    public void close() {
    }
}
