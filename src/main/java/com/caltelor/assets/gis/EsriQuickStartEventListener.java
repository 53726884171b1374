/*
 * Marker interface extending EventListener that declares no callback methods.
 */
package com.caltelor.assets.gis;

import java.util.EventListener;

public interface EsriQuickStartEventListener extends EventListener {
}
