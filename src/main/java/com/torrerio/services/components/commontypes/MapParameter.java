/*
 * Plain holder of map drawing state with only public fields and no behaviour, so callers set and
 * read values directly. Fields typed Object, such as bounds, center and prjCoordSys, accept any
 * value, and the class does not implement Serializable, unlike the neighbouring common types.
 */
package com.torrerio.services.components.commontypes;

import java.util.List;

/**
 * 地图参数，组件端出图所用的地图状态（比例尺、范围、图层等）。
 */
public class MapParameter {

    public double angle;
    public boolean antialias;
    public Object backgroundStyle;
    public Object bounds;
    public boolean cacheEnabled;
    public Object center;
    public Object clipRegion;
    public boolean clipRegionEnabled;
    public Object coordUnit;
    public Object customEntireBounds;
    public boolean customEntireBoundsEnabled;
    public String customParams;
    public Object colorMode;
    public String description;
    public Object distanceUnit;
    public boolean dynamicProjection;
    public String name;
    public double scale;
    public double minScale;
    public double maxScale;
    public boolean markerAngleFixed;
    public double maxVisibleTextSize;
    public double minVisibleTextSize;
    public int maxVisibleVertex;
    public boolean overlapDisplayed;
    public Object overlapDisplayedOptions;
    public Object prjCoordSys;
    public boolean paintBackground;
    public boolean textAngleFixed;
    public boolean textOrientationFixed;
    public String userToken;
    public Object viewer;
    public Object viewBounds;
    public double[] visibleScales;
    public boolean visibleScalesEnabled;
    public double dpi;
    /**
     * Layers of the map; this stays null until a caller assigns a list.
     */
    public List<Layer> layers;
}
