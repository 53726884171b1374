/*
 * Event object that carries only the source given to it.
 */
package com.caltelor.assets.gis;

import java.util.EventObject;

public class EsriQuickStartEvent extends EventObject {
    public EsriQuickStartEvent(Object source) {
        super(source);
    }
}
