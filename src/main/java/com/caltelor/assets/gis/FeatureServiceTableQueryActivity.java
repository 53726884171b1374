/*
 * Activity subclass that overrides nothing and so adds no behavior.
 */
package com.caltelor.assets.gis;

import android.app.Activity;

public class FeatureServiceTableQueryActivity  extends Activity{

}
