/*
 * Looks up a GeoRSS serializer by class: Geometry and its subclasses share one serializer, and any
 * other class gets null. The serializer builds the whole Atom feed in a StringBuilder, with one
 * entry per part or per point, and writes it to the writer in a single call.
 */
package com.torrerio.services.protocols.georss;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.util.ResourceManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * 按对象类型提供 {@link GeoRSSSerializer}：几何对象（{@link Geometry}）写为 GeoRSS-Simple；其他类型没有序列化器。
 */
public class GeoRSSSerializerRegistry {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final GeoRSSSerializerRegistry instance = new GeoRSSSerializerRegistry();

    private final GeoRSSSerializer geometrySerializer = new GeometrySerializer();

    public static GeoRSSSerializerRegistry getInstance() {
        return instance;
    }

    /**
     * 返回 type 类型对象的序列化器，没有时返回 null。
     */
    public GeoRSSSerializer getGeoRSSSerializer(Class<?> type) {
        if (type != null && Geometry.class.isAssignableFrom(type)) {
            return geometrySerializer;
        }
        return null;
    }

    /**
     * 将几何对象写为 Atom feed：每个部分（点对象为每个点）一个 entry，内含 georss:point、georss:line 或 georss:polygon，
     * 坐标按 GeoRSS 的“纬度 经度”即“y x”顺序排列。
     */
    private static class GeometrySerializer implements GeoRSSSerializer {

        private static ResourceManager resourceManager = new ResourceManager("resource/rest");

        @Override
        public void serialize(GeoRSSObject geoRSSObject, Writer writer) {
            Geometry geometry = (Geometry) geoRSSObject.value;
            // Same type rules as the GeoJSON converter: matching is case-insensitive, and a null
            // or unknown type throws before anything is written.
            String type = geometry.type == null ? "" : geometry.type.toUpperCase();
            String element;
            if (type.equals("POINT")) {
                element = "point";
            } else if (type.equals("LINE")) {
                element = "line";
            } else if (type.equals("REGION")) {
                element = "polygon";
            } else {
                throw new IllegalStateException(resourceManager.getMessage("GeoRSSSerializerRegistry.geometry.notSupported", geometry.type));
            }
            // Missing points become an empty array. A POINT geometry then writes an empty feed,
            // while LINE or REGION gets parts {0} and throws on the zero count.
            double[][] points = geometry.points == null ? new double[0][] : geometry.points;
            int[] parts = geometry.parts == null ? new int[]{points.length} : geometry.parts;
            if (element.equals("point")) {
                // Points ignore geometry.parts; for example, three points give three entries, each
                // holding one georss:point.
                parts = new int[points.length];
                Arrays.fill(parts, 1);
            }
            StringBuilder xml = new StringBuilder();
            xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:georss=\"http://www.georss.org/georss\">");
            int index = 0;
            for (int count : parts) {
                // Each count must be positive and stay within the points; points past the last
                // counted part are not written.
                if (count <= 0 || index + count > points.length) {
                    throw new IllegalStateException(resourceManager.getMessage("GeoRSSSerializerRegistry.geometry.notSupported", geometry.type));
                }
                xml.append("<entry><georss:").append(element).append('>');
                for (int i = index; i < index + count; i++) {
                    appendPoint(xml, points[i], i > index);
                }
                // Polygons are closed as GeoJSON rings are; Arrays.equals compares the first and
                // last coordinates by value.
                if (element.equals("polygon") && !Arrays.equals(points[index], points[index + count - 1])) {
                    appendPoint(xml, points[index], true);
                }
                xml.append("</georss:").append(element).append("></entry>");
                index += count;
            }
            xml.append("</feed>");
            // An IOException from the writer is rethrown unchecked as UncheckedIOException.
            try {
                writer.write(xml.toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Writes y before x. BigDecimal strips trailing zeros and avoids exponents, so the point
         * {100.0, 1.0E-7} is written as 0.0000001 100.
         */
        private void appendPoint(StringBuilder xml, double[] point, boolean separate) {
            if (separate) {
                xml.append(' ');
            }
            xml.append(BigDecimal.valueOf(point[1]).stripTrailingZeros().toPlainString()).append(' ')
                    .append(BigDecimal.valueOf(point[0]).stripTrailingZeros().toPlainString());
        }
    }
}
