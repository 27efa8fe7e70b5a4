/*
 * Serializable map layer type that declares no fields of its own.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 地图图层。
 */
public class Layer implements Serializable {

    private static final long serialVersionUID = 1L;
}
