/*
 * Picks one of two map fragments from the launch intent's "action" extra and adds it to the
 * container only on a fresh start. Afterwards it forwards the layout's Traffic click to whichever
 * fragment sits in that container. Up navigation simply finishes the screen.
 */
package com.caltelor.assets.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.R;

/**
 * Hosts the map: FragmentAddAssets when started with action "ADDASSETS", otherwise
 * FragmentAssetMap (no extras, or dashboard_mode "PMS"). The fragments read the launch extras
 * themselves and find themselves in the framework FragmentManager under R.id.container.
 */
public class ActivityMainMap extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated screen gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            Fragment fragment;
            // Comparing against the literal keeps a missing extra (null) from throwing, and any
            // other action, or none, falls back to FragmentAssetMap.
            if ("ADDASSETS".equals(getIntent().getStringExtra("action"))) {
                fragment = new FragmentAddAssets();
            } else {
                fragment = new FragmentAssetMap();
            }
            // This is the framework FragmentManager for android.app.Fragment, so onTrafficToggled
            // must look the fragment up through the same manager.
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /** The fragments never register for the options menu, so the Up arrow is handled here. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The Traffic checkbox of main_fragment_activity calls this by android:onClick. */
    public void onTrafficToggled(View view) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        // Any fragment that is not FragmentAddAssets is cast to FragmentAssetMap, the only other
        // kind onCreate adds.
        if (fragment instanceof FragmentAddAssets) {
            ((FragmentAddAssets) fragment).onTrafficToggled(view);
        } else {
            ((FragmentAssetMap) fragment).onTrafficToggled(view);
        }
    }
}
