/*
 * Carries a map's state as exchanged over REST, with public mutable fields and no accessors or
 * validation. Unset fields keep Java defaults (zero, false, null). Fields typed Object hold
 * whatever structure the decoder fills in, so readers must cast them.
 */
package com.torrerio.services.rest.commontypes;

/**
 * 地图内容，REST 端表示的地图状态，与 {@link com.torrerio.services.components.commontypes.MapParameter} 中的同名字段对应。
 */
public class MapContent {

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
    /**
     * The array reference is stored as assigned, so a caller that keeps the array can still change
     * its entries.
     */
    public double[] visibleScales;
    public boolean visibleScalesEnabled;
    public double dpi;
}
