/*
 * Hosts one list fragment at a time in R.id.container and routes toolbar and layout clicks to it.
 * onCreate shows the PM list first, and showPMs and showCMs swap the fragment. The options menu is
 * built from whatever fragment the container holds, so the SYNC item exists only while a
 * PMfragment is shown. SaveList and getMapView look the fragment up again on each click rather
 * than keeping a reference, so they always act on the list currently on screen.
 */
package com.caltelor.assets.workorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caltelor.assets.PendingSubmissions;
import com.caltelor.assets.R;

/**
 * Work orders: the PM schedule list (PMfragment) or the corrective work-order list (CMfragment),
 * switched with the PM and CM buttons of work_order_master. The fragments get their activity
 * results through the FragmentManager, since this screen does not override onActivityResult.
 */
public class WorkOrderMaster extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_order_master);
        // The Up arrow arrives as android.R.id.home, which onOptionsItemSelected answers by
        // finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated screen gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            showPMs(null);
        }
    }

    public void showPMs(View view) {
        // replace rather than add keeps a single fragment in the container; commit is
        // asynchronous, so findFragmentById can return the old fragment until the transaction
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new PMfragment()).commit();
    }

    public void showCMs(View view) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new CMfragment()).commit();
    }

    /**
     * The fragments rebuild this menu when they start. QUEUED ITEMS opens the inspections waiting to
     * be sent. With the PM list shown, SYNC reloads the inspections, questions, answers and PMs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.addasset, 2, "QUEUED ITEMS").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Captured as final so the SYNC listener calls the fragment that was shown when the menu
        // was built.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PMfragment) {
            MenuItem syncItem = menu.add("SYNC");
            syncItem.setShowAsAction(6);
            syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ((PMfragment) fragment).syncDataCompletely();
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.addasset) {
            // Started on top of this screen, which stays underneath and is returned to on back.
            startActivity(new Intent(this, PendingSubmissions.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** android:onClick handlers of asset_list, which the fragments inflate; passed on to the fragment shown. */
    public void SaveList(View view) {
        // Looked up at click time because the PM and CM buttons can swap the fragment at any
        // moment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PMfragment) {
            ((PMfragment) fragment).SaveList(view);
        } else {
            ((CMfragment) fragment).SaveList(view);
        }
    }

    public void getMapView(View view) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Only the PM list has a map view; with the CM list shown the click does nothing.
        if (fragment instanceof PMfragment) {
            ((PMfragment) fragment).getMapView(view);
        }
    }
}
