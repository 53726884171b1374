/*
 * Android Activity whose only work, on creation, is to show the gis_main layout as its screen.
 */
package com.caltelor.assets.gis;

import android.app.Activity;
import android.os.Bundle;

import com.caltelor.assets.R;

public class EsriQuickStartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set main layout
        setContentView(R.layout.gis_main);
    }
}
