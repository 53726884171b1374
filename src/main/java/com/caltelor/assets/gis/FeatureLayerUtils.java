/*
 * Has only an empty constructor, with no state or helpers.
 */
package com.caltelor.assets.gis;

public class FeatureLayerUtils {


    public FeatureLayerUtils() {

    }
}
