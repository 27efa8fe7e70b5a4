/*
 * A list of Layer objects, adding nothing beyond ArrayList.
 */
package com.torrerio.services.components.commontypes;

import java.util.ArrayList;

/**
 * 图层集合。
 */
public class LayerCollection extends ArrayList<Layer> {

    private static final long serialVersionUID = 1L;
}
