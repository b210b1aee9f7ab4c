package pl.galnovex.common.api.model;

parcelable RoadPoint;
