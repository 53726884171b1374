/*
 * Starts the ZXing scanner once, when the screen is first created, and turns its reply into the
 * result the callers read. onCreate launches the scan, and the framework hands the scanner's
 * answer to onActivityResult. That method wraps the scanned text in a Barcode extra and then
 * finishes, so the screen lives for exactly one scan.
 */
package com.caltelor.assets.barcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Reads one barcode with the ZXing capture screen and returns it the way the callers read it:
 * result code CommonStatusCodes.SUCCESS with the Parcelable extra "Barcode". A cancelled scan
 * returns no data, which the callers skip. Of the callers' extras only UseFlash has a ZXing
 * setting (the torch); the ZXing screen always autofocuses and looks for every format.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated screen is still waiting for the scanner it started before.
        if (savedInstanceState == null) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            // Without the UseFlash extra the torch stays off.
            scanIntegrator.setTorchEnabled(getIntent().getBooleanExtra("UseFlash", false));
            scanIntegrator.initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // parseActivityResult returns null when the result did not come from the scanner, and
        // getContents is null when the user backed out; in both cases no result is set and the
        // caller gets no data.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents() != null) {
            Intent intent = new Intent();
            intent.putExtra("Barcode", new Barcode(scanResult.getContents(), scanResult.getContents()));
            setResult(CommonStatusCodes.SUCCESS, intent);
        }
        // Finishes on every outcome, scanned or cancelled, so the caller always gets control back
        // after one scan.
        finish();
    }
}
