/*
 * Shows one record's photos and adds new ones. onCreate reads the record from the extras and
 * starts getImages. The two buttons start the camera or the gallery, and each writes into a file
 * named by newImageFile. That file's name and path live in sFinalFileName and fullImagePath and
 * survive recreation through the saved state. onActivityResult uploads the file with
 * UploadPhotoTask_a, and OnUploadPhotoCompleted1 reports the outcome and reloads the list after
 * every upload attempt.
 */
package com.caltelor.assets.upload;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.caltelor.assets.R;
import com.caltelor.assets.tasks.UploadPhotoTask_a;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Photos of one record (extras "wosoid" = record id, "module"; optional "url" = root for images
 * listed without a root_url): lists them, and takes or picks a new one and uploads it.
 */
public class UploadActivity extends AppCompatActivity implements UploadPhotoTask_a.OnUploadPhotoCompleted1 {

    /**
     * Request code for the camera, also reused as the permission request code.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int ACTIVITY_PICK_IMAGE = 2;

    private String sJobID;
    private String sModule;
    private String sURL;
    /**
     * Set by newImageFile and handed to the upload as the file name. It must still hold the
     * camera's file name when the result comes back.
     */
    String sFinalFileName;
    private String fullImagePath;

    private GridView gridview;
    private TextView txtPhotoCount;
    private ProgressDialog progressDialog;
    /**
     * The field initialiser runs at construction, so mContext is this activity for its whole
     * lifetime.
     */
    Context mContext = this;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras these stay null, and the title then reads "null: null".
            sJobID = extras.getString("wosoid");
            sModule = extras.getString("module");
            sURL = extras.getString("url");
        }
        // The camera may recreate this screen while it runs.
        if (savedInstanceState != null) {
            sFinalFileName = savedInstanceState.getString("sFinalFileName");
            fullImagePath = savedInstanceState.getString("fullImagePath");
        }

        setContentView(R.layout.upload_activity);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setTitle(sModule + ": " + sJobID);
        actionbar.setDisplayHomeAsUpEnabled(true);

        gridview = (GridView) findViewById(R.id.gridview);
        txtPhotoCount = (TextView) findViewById(R.id.txtPhotoCount);

        findViewById(R.id.btnTakePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manifest declares CAMERA (the barcode scanner's), so Android refuses the capture
                // intent until the user grants it; the next tap takes the picture.
                if (ContextCompat.checkSelfPermission(UploadActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(UploadActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_IMAGE_CAPTURE);
                    return;
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // When no app can take pictures, the tap does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    // The authority must match a FileProvider declared with this suffix.
                    // newImageFile sets both path fields here, before the camera starts.
                    Uri imageUri = FileProvider.getUriForFile(UploadActivity.this,
                            getApplicationContext().getPackageName() + ".profileimage.fileprovider",
                            newImageFile());
                    // With EXTRA_OUTPUT the camera writes the photo into the file, which is why
                    // onActivityResult reads fullImagePath and not the returned intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                }
            }
        });

        findViewById(R.id.btnGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery answers with a content Uri, not a file path, hence the copy in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, ACTIVITY_PICK_IMAGE);
            }
        });

        // Loads the current list as soon as the screen opens, including after recreation.
        new getImages().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without these, a camera result that arrives in a new instance would find no file name or
        // path to upload.
        outState.putString("sFinalFileName", sFinalFileName);
        outState.putString("fullImagePath", fullImagePath);
    }

    /** Names a new photo file IMG_<module><id>_<yyyyMMdd_HHmmss>.jpg in the app's images folder. */
    private File newImageFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // E.g. module WO and id 17 give IMG_WO17_ followed by the timestamp and .jpg.
        sFinalFileName = "IMG_" + sModule + sJobID + "_" + sdf.format(new Date()) + ".jpg";
        File file = new File(getExternalFilesDir("images"), sFinalFileName);
        fullImagePath = file.getAbsolutePath();
        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or gallery screen uploads nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == ACTIVITY_PICK_IMAGE) {
            // The picked image is copied into a file of our own, which the upload reads.
            try {
                // data is read only for the gallery, because the camera's photo is already at
                // fullImagePath.
                InputStream is = getContentResolver().openInputStream(data.getData());
                OutputStream os = new FileOutputStream(newImageFile());
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until the end of the stream.
                while ((n = is.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
                is.close();
                os.close();
            } catch (IOException e) {
                Toast.makeText(this, "The selected photo could not be read.", Toast.LENGTH_LONG).show();
                return;
            }
        } else if (requestCode != REQUEST_IMAGE_CAPTURE) {
            return;
        }
        // Kept in a field so the completion callback can dismiss it.
        progressDialog = ProgressDialog.show(this, "", "Uploading photo...");
        // Both the camera path and the gallery path leave the photo at fullImagePath, which
        // newImageFile set.
        UploadPhotoTask_a task = new UploadPhotoTask_a(mContext, fullImagePath, sFinalFileName, "", sModule, sJobID);
        task.setOnSelectedListener(this);
        task.execute();
    }

    @Override
    public void OnUploadPhotoCompleted1(String result) {
        // progressDialog is set only in onActivityResult, so it is null until an upload has
        // started in this instance.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The reply is trimmed, so "SUCCESS" followed by a line break still counts, while null or
        // any other text shows the error toast.
        if (result != null && "SUCCESS".equals(result.trim())) {
            Toast.makeText(this, "Photo uploaded.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "An error has occurred while uploading your photo. Please try again.", Toast.LENGTH_SHORT).show();
        }
        // The list is reloaded after a failure too.
        new getImages().execute();
    }

    /**
     * POSTs GetImages for sModule and sJobID and fills the grid with one full URL per returned row.
     */
    private class getImages extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            // Same preferences as the uploader: the service root comes from membership_data and
            // the member key from login_data.
            SharedPreferences memberPrefs = getSharedPreferences("membership_data", MODE_PRIVATE);
            String member_url_web_services = memberPrefs.getString("member_url_web_services", null);
            SharedPreferences userPrefs = getSharedPreferences("login_data", MODE_PRIVATE);

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", userPrefs.getString("memberKey", null)));
            nameValuePairs.add(new BasicNameValuePair("module", sModule));
            nameValuePairs.add(new BasicNameValuePair("so_wo_id", sJobID));

            HttpClient httpclient = new DefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);
            JSONObject json = new JSONObject();
            try {
                // The stored root is used as is, so it must end with a slash.
                HttpPost httppost = new HttpPost(member_url_web_services + "hwServices/CISService.svc/GetImages");
                for (NameValuePair param : nameValuePairs) {
                    json.put(param.getName(), param.getValue());
                }
                // The pairs go out as a JSON object with keys member_key, module and so_wo_id, not
                // as a form.
                httppost.setEntity(new StringEntity(json.toString()));
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity httpEntity = response.getEntity();
                if (httpEntity != null) {
                    result = RestClient.convertStreamToString(httpEntity.getContent());
                }
            } catch (IOException e) {
            } catch (JSONException e) {
            }
            // Network or JSON failures leave the result "", which onPostExecute then cannot parse,
            // so the grid stays as it was.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply is expected to be a bare JSON array. Wrapping it in an object, with
                // single quotes that org.json accepts, lets getJSONArray read it. Any other reply
                // throws and leaves the grid and the count unchanged.
                JSONArray images = new JSONObject("{'Images':" + result + "}").getJSONArray("Images");
                ArrayList<String> urls = new ArrayList<String>();
                for (int i = 0; i < images.length(); i++) {
                    // A missing image_url throws and drops the whole list, while a JSON null reads
                    // as the text "null", which the check below skips.
                    String lpath = images.getJSONObject(i).getString("image_url");
                    String lRootUrl = images.getJSONObject(i).optString("root_url", "");
                    if ("null".equals(lpath)) {
                        continue;
                    }
                    // Without a root_url the path is taken relative to the "url" extra.
                    if ("".equals(lRootUrl) || "null".equals(lRootUrl)) {
                        // E.g. an extra R and the path a.jpg give R/a.jpg. Without the extra the
                        // entry starts with "null/".
                        urls.add(sURL + "/" + lpath);
                    } else {
                        // root_url is joined with no separator, so it must carry its own trailing
                        // slash.
                        urls.add(lRootUrl + lpath);
                    }
                }
                // E.g. three usable rows give "3 photo(s)". Rows skipped above are not counted.
                txtPhotoCount.setText(urls.isEmpty() ? "No photos yet." : urls.size() + " photo(s)");
                // A new adapter replaces the old one on every load, so the grid shows only the
                // latest list.
                gridview.setAdapter(new PhotoGalleryAdapter(mContext, urls.toArray(new String[0])));
            } catch (JSONException e) {
            }
        }
    }
}
