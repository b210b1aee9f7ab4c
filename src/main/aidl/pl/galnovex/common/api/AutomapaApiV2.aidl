package pl.galnovex.common.api;

import pl.galnovex.common.api.AutomapaApiV2Callback;
import pl.galnovex.common.api.model.RoadPoint;

interface AutomapaApiV2 {
  void registerCallback(AutomapaApiV2Callback callback);
  void unregisterCallback();
  void setRoadPoint(in RoadPoint roadPoint);
  void deleteRoad();
  void calculateRoad();
  void init(boolean bringToFront);
  void close();
}
