/*
 * Declares an empty class that holds no data and has no behavior.
 */
package com.caltelor.assets.util;

public class FeatureLayerResults {

}
