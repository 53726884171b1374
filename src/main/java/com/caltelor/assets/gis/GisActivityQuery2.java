/*
 * Another empty AppCompatActivity subclass that defines no methods or fields.
 */
package com.caltelor.assets.gis;

import androidx.appcompat.app.AppCompatActivity;

public class GisActivityQuery2  extends AppCompatActivity {

}
