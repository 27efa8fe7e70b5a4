/*
 * Copies the display settings of a MapContent into a new MapParameter, one field at a time, and
 * attaches a copy of the given layer list. Object-valued fields such as bounds, center,
 * customParams and prjCoordSys are assigned directly, not cloned, so both objects refer to the
 * same instances afterwards. The class only offers a static helper and cannot be instantiated.
 */
package com.torrerio.services.rest.util;

import com.torrerio.services.components.commontypes.Layer;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.rest.commontypes.MapContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 
类功能: 地图rest资源utl类,负责实现类似于MapParameter与MapContent类之间参数传递工作
 */
public class MapRestUtil {
	private MapRestUtil() {

	}

	/**
	 * Throws when mapContent is null. A null layers argument is allowed.
	 */
	public static MapParameter getMapParameter(MapContent mapContent, List<Layer> layers) {

		if (mapContent == null) {
			throw new IllegalArgumentException("The argument mapContent is null");
		}

		MapParameter mapParameter = new MapParameter();
		mapParameter.angle = mapContent.angle;

		mapParameter.antialias = mapContent.antialias;

		mapParameter.backgroundStyle = mapContent.backgroundStyle;

		mapParameter.bounds = mapContent.bounds;

		mapParameter.cacheEnabled = mapContent.cacheEnabled;

		mapParameter.center = mapContent.center;

		mapParameter.clipRegion = mapContent.clipRegion;

		mapParameter.clipRegionEnabled = mapContent.clipRegionEnabled;

		mapParameter.coordUnit = mapContent.coordUnit;

		mapParameter.customEntireBounds = mapContent.customEntireBounds;

		mapParameter.customEntireBoundsEnabled = mapContent.customEntireBoundsEnabled;

		mapParameter.customParams = mapContent.customParams;

		mapParameter.colorMode = mapContent.colorMode;

		mapParameter.description = mapContent.description;

		mapParameter.distanceUnit = mapContent.distanceUnit;

		mapParameter.dynamicProjection = mapContent.dynamicProjection;

		mapParameter.name = mapContent.name;

		mapParameter.scale = mapContent.scale;

		mapParameter.minScale = mapContent.minScale;

		mapParameter.maxScale = mapContent.maxScale;

		mapParameter.markerAngleFixed = mapContent.markerAngleFixed;

		mapParameter.maxVisibleTextSize = mapContent.maxVisibleTextSize;

		mapParameter.minVisibleTextSize = mapContent.minVisibleTextSize;

		mapParameter.maxVisibleVertex = mapContent.maxVisibleVertex;

		mapParameter.overlapDisplayed = mapContent.overlapDisplayed;

		mapParameter.overlapDisplayedOptions = mapContent.overlapDisplayedOptions;

		mapParameter.prjCoordSys = mapContent.prjCoordSys;

		mapParameter.paintBackground = mapContent.paintBackground;

		mapParameter.textAngleFixed = mapContent.textAngleFixed;

		mapParameter.textOrientationFixed = mapContent.textOrientationFixed;

		mapParameter.userToken = mapContent.userToken;

		mapParameter.viewer = mapContent.viewer;

		mapParameter.viewBounds = mapContent.viewBounds;

		mapParameter.visibleScales = mapContent.visibleScales;

		mapParameter.visibleScalesEnabled = mapContent.visibleScalesEnabled;

		mapParameter.dpi = mapContent.dpi;

		// A null list gives null layers, not an empty list. Otherwise a new ArrayList keeps the
		// same Layer objects in the same order. Later adds or removes on the caller's list then do
		// not reach the parameter, but changes to a Layer itself still do.
		if (layers == null) {
			mapParameter.layers = null;
		} else {
			ArrayList<Layer> layersArray = new ArrayList<Layer>();
			for (Layer layer : layers) {
				layersArray.add(layer);
			}
			mapParameter.layers = layersArray;

		}

		return mapParameter;
	}
}
