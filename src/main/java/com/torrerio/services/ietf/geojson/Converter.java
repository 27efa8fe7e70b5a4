/*
 * Turns a Geometry into a GeoJSON geometry object. It first splits the flat point array into parts
 * with toParts, then shapes those parts by the upper-cased geometry type. Points merge back into
 * Point or MultiPoint, lines become LineString or MultiLineString, and each region part becomes
 * one closed polygon ring. Every failure, whether empty points, bad part counts or an unknown
 * type, surfaces as an IllegalStateException that notSupported builds from a localized message.
 */
package com.torrerio.services.ietf.geojson;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.util.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 将服务端对象转为 GeoJSON 对象：几何对象（{@link Geometry}）转为 GeoJSON 的 geometry。
 */
public class Converter {

    private static ResourceManager resourceManager = new ResourceManager("resource/rest");

    /**
     * 将服务端对象转为 GeoJSON 对象。
     *
     * @param obj 服务端对象
     * @return GeoJSON geometry（JSONObject）
     * @throws IllegalStateException 对象无法转为 GeoJSON 时
     */
    public Object fromIserverObject(Object obj) {
        // Null and non-Geometry inputs are rejected before anything is read; a null input is
        // reported as the text null.
        if (!(obj instanceof Geometry)) {
            throw notSupported(obj == null ? null : obj.getClass().getName());
        }
        Geometry geometry = (Geometry) obj;
        List<JSONArray> parts = toParts(geometry);
        // Upper-casing lets point or Line match too. A null type becomes empty and falls through
        // to the unsupported branch.
        String type = geometry.type == null ? "" : geometry.type.toUpperCase();
        JSONObject result = new JSONObject();
        JSONArray coordinates = new JSONArray();
        if (type.equals("POINT")) {
            JSONArray points = parts.get(0);
            // Part boundaries do not matter for points: all parts are merged, so parts {1, 2} with
            // three points gives a three-point MultiPoint.
            for (int i = 1; i < parts.size(); i++) {
                points.putAll(parts.get(i));
            }
            if (points.length() == 1) {
                result.put("type", "Point");
                coordinates = points.getJSONArray(0);
            } else {
                result.put("type", "MultiPoint");
                coordinates = points;
            }
        } else if (type.equals("LINE")) {
            if (parts.size() == 1) {
                result.put("type", "LineString");
                coordinates = parts.get(0);
            } else {
                result.put("type", "MultiLineString");
                coordinates.putAll(parts);
            }
        } else if (type.equals("REGION")) {
            // Each ring is closed by appending its first position when the last one differs; for
            // example, [[0,0],[1,0],[1,1]] gains a fourth [0,0].
            for (JSONArray ring : parts) {
                JSONArray first = ring.getJSONArray(0);
                JSONArray last = ring.getJSONArray(ring.length() - 1);
                if (!first.similar(last)) {
                    ring.put(first);
                }
            }
            if (parts.size() == 1) {
                result.put("type", "Polygon");
                coordinates.put(parts.get(0));
            } else {
                result.put("type", "MultiPolygon");
                // Every part is wrapped as a single-ring polygon, so two parts give two polygons,
                // not a shell with a hole.
                for (JSONArray ring : parts) {
                    coordinates.put(new JSONArray().put(ring));
                }
            }
        } else {
            throw notSupported(geometry.type);
        }
        result.put("coordinates", coordinates);
        return result;
    }

    /**
     * 按 parts 将点坐标分为各部分，每部分为 [[x, y], ...]。
     */
    private List<JSONArray> toParts(Geometry geometry) {
        if (geometry.points == null || geometry.points.length == 0) {
            throw notSupported(geometry.type);
        }
        // With parts null, all points form one part. Otherwise each count must be positive and the
        // counts must sum exactly to the point count; for example, five points with parts {2, 2}
        // stop at index 4 and throw.
        int[] counts = geometry.parts == null ? new int[]{geometry.points.length} : geometry.parts;
        List<JSONArray> parts = new ArrayList<JSONArray>();
        int index = 0;
        for (int count : counts) {
            if (count <= 0 || index + count > geometry.points.length) {
                throw notSupported(geometry.type);
            }
            JSONArray part = new JSONArray();
            for (int i = index; i < index + count; i++) {
                double[] point = geometry.points[i];
                if (point == null || point.length < 2) {
                    throw notSupported(geometry.type);
                }
                part.put(new JSONArray().put(point[0]).put(point[1]));
            }
            parts.add(part);
            index += count;
        }
        if (index != geometry.points.length) {
            throw notSupported(geometry.type);
        }
        return parts;
    }

    private IllegalStateException notSupported(String what) {
        return new IllegalStateException(resourceManager.getMessage("Converter.fromIserverObject.notSupported", String.valueOf(what)));
    }
}
