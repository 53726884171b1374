/*
 * Shows a menu of add and scan actions and closes itself as soon as any launched action returns.
 * onCreate reads an optional "mode" extra, builds the entries in setUpUI, shows the cancel icon
 * after a short delay, and then starts a feature-access check. That check's callback decides
 * whether the add-asset entry appears, and uses mode to relabel it. Every action is started with
 * request code 4, and onActivityResult treats that code as the signal to finish.
 */
package com.caltelor.assets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.assets.AssetLookup;
import com.caltelor.assets.barcode.ScanNewWorkOrder;
import com.caltelor.assets.barcode.ScanTransferAsset;
import com.caltelor.assets.tasks.GetUserFeatureAccess;
import com.caltelor.assets.workorders.WorkOrder_New;

public class AddActivity extends AppCompatActivity implements GetUserFeatureAccess.OnGetUserFeatureAccessComplete {
    private ImageView addAssetButton, scanNewWorkButton, newWorkButton, scanTransferAsset, btn_edit_asset;
    private TextView txt_asset, txt_workorder, txt_barcode, txt_transfer_asset, txt_edit_asset;

    /**
     * Starts empty so the CHILDASSET comparison in the access callback is false when no extras
     * arrive; Bundle.getString returns null when the key is absent, which the literal-first equals
     * also treats as false.
     */
    private String mode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the view
        setContentView(R.layout.add_layout);

        // The cancel icon starts hidden and the Handler below reveals it after 300 ms; tapping it
        // finishes the activity without setting a result.
        ImageView cancelButton = (ImageView) findViewById(R.id.iconAddButton);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setClickable(true);
        cancelButton.setFocusable(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Intent passedInDetails = getIntent();
        Bundle extras = passedInDetails.getExtras();
        if (extras != null)
            mode = extras.getString("mode");

        // Show the cancel button after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                cancelButton.setVisibility(View.VISIBLE);
            }
        }, 300L);

        // Set up the UI
        setUpUI();

        // Check whether the user may add new assets.
        GetUserFeatureAccess getUserFeatureAccess = new GetUserFeatureAccess(this, "CMMS", "Asset", "New");
        getUserFeatureAccess.setOnSelectedListener(this);
        // The outcome arrives in OnGetUserFeatureAccessComplete through the listener registered
        // just above.
        getUserFeatureAccess.execute(new String[0]);
    }

    /**
     * Back behaves like the cancel icon: the menu closes without returning a result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Each action is an icon paired with a text label, and both carry identical click handlers
     * that start the same target with request code 4. The transfer and edit pairs are made visible
     * here, the add-asset and new-work-order pairs start hidden, and the scan pair keeps whatever
     * visibility the layout gives it.
     */
    protected void setUpUI() {
        // Assign button actions
        scanTransferAsset = (ImageView) findViewById(R.id.btn_transfer_asset);
        scanTransferAsset.setVisibility(View.VISIBLE);
        scanTransferAsset.setClickable(true);
        scanTransferAsset.setFocusable(true);
        scanTransferAsset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), ScanTransferAsset.class);
                startActivityForResult(i, 4);
            }
        });

        txt_transfer_asset = (TextView) findViewById(R.id.txt_transfer_asset);
        txt_transfer_asset.setVisibility(View.VISIBLE);
        txt_transfer_asset.setClickable(true);
        txt_transfer_asset.setFocusable(true);
        txt_transfer_asset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), ScanTransferAsset.class);
                startActivityForResult(i, 4);
            }
        });

        btn_edit_asset = (ImageView) findViewById(R.id.btn_edit_asset);
        btn_edit_asset.setVisibility(View.VISIBLE);
        btn_edit_asset.setClickable(true);
        btn_edit_asset.setFocusable(true);
        btn_edit_asset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), AssetLookup.class);
                startActivityForResult(i, 4);
            }
        });

        // Stays hidden until the feature-access callback reports that the user may add assets.
        addAssetButton = (ImageView) findViewById(R.id.btn_add_asset);
        addAssetButton.setVisibility(View.GONE);
        addAssetButton.setClickable(true);
        addAssetButton.setFocusable(true);
        addAssetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), hwmSelectAssetDetails.class);
                startActivityForResult(i, 4);
            }
        });

        txt_asset = (TextView) findViewById(R.id.txt_asset);
        txt_asset.setVisibility(View.GONE);
        txt_asset.setClickable(true);
        txt_asset.setFocusable(true);
        txt_asset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), hwmSelectAssetDetails.class);
                startActivityForResult(i, 4);
            }
        });

        scanNewWorkButton = (ImageView) findViewById(R.id.btn_scan_asset_new_wo);
        scanNewWorkButton.setClickable(true);
        scanNewWorkButton.setFocusable(true);
        scanNewWorkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes an empty wosoid and the NEW_WORK_ORDER module, the same extras the
                // work-order entries below send to WorkOrder_New.
                Intent i = new Intent(AddActivity.this, ScanNewWorkOrder.class);
                Bundle extras = new Bundle();
                extras.putString("wosoid", "");
                extras.putString("module", "NEW_WORK_ORDER");
                i.putExtras(extras);

                startActivityForResult(i, 4);
            }
        });

        txt_barcode = (TextView) findViewById(R.id.txt_barcode);
        txt_barcode.setClickable(true);
        txt_barcode.setFocusable(true);
        txt_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddActivity.this, ScanNewWorkOrder.class);
                Bundle extras = new Bundle();
                extras.putString("wosoid", "");
                extras.putString("module", "NEW_WORK_ORDER");
                i.putExtras(extras);

                startActivityForResult(i, 4);
            }
        });

        newWorkButton = (ImageView) findViewById(R.id.btn_new_wo);
        // This pair and its label start hidden, and no code in this class makes them visible
        // again.
        newWorkButton.setVisibility(View.GONE);
        newWorkButton.setClickable(true);
        newWorkButton.setFocusable(true);
        newWorkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WorkOrder_New.class);
                Bundle extras = new Bundle();
                extras.putString("wosoid", "");
                extras.putString("module", "NEW_WORK_ORDER");
                i.putExtras(extras);

                startActivityForResult(i, 4);
            }
        });

        txt_workorder = (TextView) findViewById(R.id.txt_workorder);
        txt_workorder.setVisibility(View.GONE);
        txt_workorder.setClickable(true);
        txt_workorder.setFocusable(true);
        txt_workorder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), WorkOrder_New.class);
                Bundle extras = new Bundle();
                extras.putString("wosoid", "");
                extras.putString("module", "NEW_WORK_ORDER");
                i.putExtras(extras);

                startActivityForResult(i, 4);
            }
        });
    }

    /**
     * Any return under request code 4, whatever the resultCode and including a cancel, closes this
     * menu, so leaving a launched screen returns straight to the screen that opened the menu.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4)
            finish();
    }

    @Override
    public void OnGetUserFeatureAccessComplete(Context context, String strIsAllowed) {
        context.getSharedPreferences("login_data", MODE_PRIVATE);

        // The comparison ignores case: for example "true" or "True" shows the add-asset entry, and
        // any other value hides it.
        if (strIsAllowed.toUpperCase().equals("TRUE")) {
            addAssetButton.setVisibility(View.VISIBLE);
            txt_asset.setVisibility(View.VISIBLE);

            // Only the label changes in CHILDASSET mode; the entry still starts
            // hwmSelectAssetDetails with no extra data.
            if ("CHILDASSET".equals(mode))
                txt_asset.setText("Add Child Asset");
        } else {
            addAssetButton.setVisibility(View.GONE);
            txt_asset.setVisibility(View.GONE);
        }
    }

}
