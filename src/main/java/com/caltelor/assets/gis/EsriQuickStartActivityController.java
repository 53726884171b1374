/*
 * Declares an empty class with no fields or methods.
 */
package com.caltelor.assets.gis;

public class EsriQuickStartActivityController {
}
