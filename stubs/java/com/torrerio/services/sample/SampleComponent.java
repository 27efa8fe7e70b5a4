package com.torrerio.services.sample;

/**
 * Stand-in for a component of the host product (declared in config/sample/InterfaceContext.xml):
 * a getter, a method with simple parameters, an overloaded pair and a method taking a bean.
 */
public class SampleComponent {

    public String getName() {
        return "sample";
    }

    public double add(double a, double b) {
        return a + b;
    }

    /** Area of a circle. */
    public double area(double radius) {
        return Math.PI * radius * radius;
    }

    /** Area of a rectangle. */
    public double area(double width, double height) {
        return width * height;
    }

    /** Distance of the point from the origin. */
    public double distance(Point point) {
        return Math.sqrt(point.x * point.x + point.y * point.y);
    }

    /** A point. */
    public static class Point implements java.io.Serializable {
        public double x;
        public double y;
    }
}
