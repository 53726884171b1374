/*
 * Holds no state and does nothing beyond an empty constructor.
 */
package com.caltelor.assets.gis;

public class EsriQuickStart {
    public EsriQuickStart() {
    }
}
