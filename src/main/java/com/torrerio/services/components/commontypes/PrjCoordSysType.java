package com.torrerio.services.components.commontypes;

/**
 * 投影坐标系类型。
 */
public enum PrjCoordSysType {
    /**
     * 平面无投影坐标系。
     */
    PCS_NON_EARTH,
    /**
     * 经纬度坐标系。
     */
    PCS_EARTH_LONGITUDE_LATITUDE
}
