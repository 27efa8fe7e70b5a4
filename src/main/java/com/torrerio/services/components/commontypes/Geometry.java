package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 几何对象：几何类型、点坐标和各部分的点数。
 */
public class Geometry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 几何类型：POINT（点）、LINE（线）或 REGION（面）。
     */
    public String type;

    /**
     * 点坐标，每个元素为 {x, y}。
     */
    public double[][] points;

    /**
     * 各部分依次包含的点数；为 null 时所有点属于同一部分。
     */
    public int[] parts;
}
