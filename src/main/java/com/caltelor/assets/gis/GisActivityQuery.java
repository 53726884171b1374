/*
 * Empty AppCompatActivity subclass with no overridden methods or state.
 */
package com.caltelor.assets.gis;

import androidx.appcompat.app.AppCompatActivity;

public class GisActivityQuery  extends AppCompatActivity {

}
