package pl.galnovex.common.api;

import pl.galnovex.common.api.model.ApiVersionInfo;
import pl.galnovex.common.api.model.ResultStatus;
import pl.galnovex.common.api.model.RoadInfo;
import pl.galnovex.common.api.model.RoadParameters;
import pl.galnovex.common.api.model.RoadPoint;
import pl.galnovex.common.api.model.RoadSave;
import pl.galnovex.common.api.model.VersionInfo;

interface AutomapaApiV2Callback {
  void onGetAmApiVersion(in ApiVersionInfo versionInfo);
  void onGetAmVersion(in VersionInfo versionInfo);
  void onSetRoadPoint(in ResultStatus result);
  void onGetRoadPoint(in RoadPoint roadPoint);
  void onDeleteRoadPoint(in ResultStatus result);
  void onLoadRoad(in ResultStatus result);
  void onSaveRoad(in RoadSave roadSave);
  void onDeleteRoad(in ResultStatus result);
  void onCalculateRoad(in ResultStatus result);
  void onGetRoadInfo(in RoadInfo roadInfo);
  void onGetRoadParameters(in RoadParameters roadParameters);
  void onSetRoadParameters(in ResultStatus result);
  void onInit(in ResultStatus result);
  void onClose(in ResultStatus result);
}
