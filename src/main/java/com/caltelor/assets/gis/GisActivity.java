/*
 * AppCompatActivity subclass that overrides nothing and adds no behavior of its own.
 */
package com.caltelor.assets.gis;

import androidx.appcompat.app.AppCompatActivity;

public class GisActivity  extends AppCompatActivity {

}
