/*
 * Holds endpoint paths, image and upload constants, and helpers for network status, server-address
 * override, JSON POST requests and screen capture. Most endpoint constants are relative paths that
 * callers join to a base address, as getMemberData does with its epsDir argument, while a few are
 * absolute. sendJson and getMemberData both turn name/value pairs into one flat JSON object, POST
 * it with JSON headers and a 15-second connect timeout, and read the body through
 * convertStreamToString. The two screenshot methods capture the activity's decor view through its
 * drawing cache and save it as a JPEG at quality 90. State shared across calls is the eagerly
 * built singleton and the preferences that absolute reads.
 */
package com.caltelor.assets.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private and the class is final, so the only instance is the one held in
 * instance; most members are static and need no instance at all.
 */
public final class RestClient {

    public static final String MEMBERSHIP_URL = "https://registration.example/hwServices/CISService.svc/MobileRegistration";
    /**
     * Relative paths have no leading slash, so the base they are appended to must end in '/', or
     * the last segment of the base and the path run together.
     */
    public static final String REGISTRATION_URL = "hwServices/CISService.svc/RegistrationDetail";
    public static final String LOGIN_URL = "hwServices/CISService.svc/LoginDetail";
    public static final String MEMBER_DATA = "hwServices/CISService.svc/MemberData";
    public static final String MEMBER_DATA_A = "hwServices/CISService.svc/MemberDataA";
    public static final String TRANSFER_ASSET ="hwServices/CISService.svc/TransferAsset";
    public static final String TRANSFER_ASSET_BARCODE ="hwServices/CISService.svc/TransferAssetBarcode";
    public static final String GET_ASSET_BARCODE ="hwServices/CISService.svc/GetAssetBarcode";
    public static final String ASSET_ASSIGN_BARCODE ="hwServices/CISService.svc/AssetAssignBarcode";
    public static final String GET_ASSIGNED_BARCODE ="hwServices/CISService.svc/GetAssignedBarcode";
    public static final String MAP_DATA = "hwServices/CISService.svc/MapData";
    public static final String SAVE_ASSET_CONDITION = "hwServices/CISService.svc/saveConditionsByAssetList";
    public static final String SAVE_ASSET_CONDITION_A = "hwServices/CISService.svc/saveConditionsByAssetListA";
    public static final String UPDATE_WORK_ORDER_DETAIL = "hwServices/CISService.svc/UpdateWorkOrderDetail";
    public static final String CALTELOR_ASSET_CLASSES = "https://asset-service.example/hwservices/cisservice.svc/GetAssetClassesCaltelor";
    public static final String GET_USER_FEATURE_ACCESS = "hwServices/CISService.svc/GetUserFeatureAccess";
    public static final String GET_ASSET_CLASSES_WITH_INTERFACE = "hwServices/CISService.svc/GetAssetClassWithInterface";
    public static final String GET_WORK_ORDERS = "hwServices/CISService.svc/GetWorkOrders";
    public static final String SEARCH_WORK_HISTORY = "hwServices/CISService.svc/SearchWorkHistory";
    public static final String CHECK_WORK_ORDER_ACCESS = "hwServices/CISService.svc/CheckWorkOrderAccess";
    public static final String CREATE_WORK_ORDER = "hwServices/CISService.svc/CreateWorkOrder";
    public static final String GET_ASSET_CLASS = "hwServices/CISService.svc/GetAssetClass";
    public static final String GET_SERVICE_TYPE_TASKS = "hwServices/CISService.svc/GetTaskByServiceType";
    public static final String DOES_SUB_ASSET_WITH_ASSET_CLASS_EXIST = "hwServices/CISService.svc/DoesSubAssetWithAssetClassExist";
    public static final String SAVE_SORT_ORDER_LIST = "hwServices/CISService.svc/SaveSortOrderList";
    public static final String SAVE_VENDOR = "hwServices/CISService.svc/SaveVendor";
    public static final String GET_MAP_TYPE = "hwServices/CISService.svc/GetMapType";
    public static final String MEMBER_DATA_CSR = "hwServices/CISService.svc/updateCSRMemberData";
    public static final String GPSURL = "hwServices/CISService.svc/GPSTracker";
    public static final String GET_NAMEPLATEDATA = "hwServices/CISService.svc/GetNamePlateData";
    public static final String SAVE_NAMEPLATEDATA = "hwServices/CISService.svc/SaveNamePlateData";
    public static final String REQUEST_LOGIN = "https://registration.example/hwServices/CISService.svc/RegisterRequestDemo";
    public static final String CREATE_SERVICE_REQUEST = "hwServices/CISService.svc/ServiceRequest";
    public static final String GET_GIS_SETUP = "hwServices/CISService.svc/GetGISSetup";
    public static final String GET_INSPECTIONS = "hwServices/CISService.svc/getInspections";
    public static final String GET_INSPECTION_QUESTIONS = "hwServices/CISService.svc/getInspectionQuestions";
    public static final String GET_INSPECTION_RESPONSES = "hwServices/CISService.svc/getInspectionResponses";
    public static final String SAVE_INSPECTION_RESULTS = "hwServices/CISService.svc/saveInspectionResults";
    public static final String GET_FEATURE_LAYERS = "hwServices/CISService.svc/GetGISLayers";
    /**
     * This path sits under a different service root from the other relative paths, so it needs a
     * base pointing at that root.
     */
    public static final String GET_INSPECTION_RESULTS = "HWGISSERVICE/Service1.svc/GetInspectionResultsHistory";
    public static final String GET_GIS_ASSET_QUERY = "hwServices/CISService.svc/GetGISAssetQuery";
    public static final String GET_ASSETS = "hwServices/CISService.svc/GetAssets";
    public static final String EDIT_ASSET = "hwServices/CISService.svc/EditAsset";
    public static final String SAVE_IMG_FILENAME = "hwServices/CISService.svc/SaveImageFilename";
    public static final String GET_IMAGES = "hwServices/CISService.svc/GetImages";
    public static final String GET_LAST_INSPECTED_DATE = "hwServices/CISService.svc/LastInspectedDate";
    public static final String CaltelorMemberKey = "YOUR_MEMBER_KEY";
    public static final String UPLOAD_URL = "hwServices/WSUploadForm.aspx";
    public static final String IMAGE_INFO_URL = "http://test-server.example/hwServices/CISService.svc/FileUploadInfoAndroid";

    public static final String UPLOAD_URL_TEST = "http://10.0.2.2:2793/FileStreamUpload.aspx";

    /**
     * These request codes are distinct values from 1 to 4, so activity results can be told apart;
     * a new code must not reuse one of them.
     */
    public static final int UPLOAD_FROM_CAMERA = 3;
    public static final int UPLOAD_FROM_GALLERY = 2;
    public static final int CAMERA_PIC_REQUEST = 1;
    public static final int SELECT_FROM_GALLERY = 4;
    /**
     * The same preferences file is read by absolute for its "server_url" entry.
     */
    public static final String PREFS_NAME = "hiperweb_prefs";

    /**
     * These limits are in pixels; the quality below is on the 0 to 100 scale of Bitmap.compress,
     * while the screenshot methods here pass a fixed 90 instead.
     */
    public static final int IMAGE_WIDTH=612; // max width
    public static final int IMAGE_HEIGHT=612; // max height
    public static final int IMAGE_CORNER_RADIUS=35; // pixels
    public static final int IMAGE_BORDER=24; // pixels
    public static final int IMAGE_JPEG_COMPRESSION_QUALITY=75;
    public static final String OUTPUT_DIR="hipermage";
    public static final String OUTPUT_FILE="hipermage";
    public static final String OUTPUT_FILE_PROCESSED="hipermage_processed.jpg"; // processed file
    public static final String TAG = "HiperWeb";

    Context mContext;

    /**
     * Created when the class is initialised, so getInstance never returns null and needs no
     * locking.
     */
    private static RestClient instance = new RestClient();

    public static RestClient getInstance(){
        return instance;
    }

    private RestClient (){  }

    /**
     * Returns false when there is no active network; otherwise a network that is still connecting
     * already counts as online.
     */
    public static boolean isOnline(Context n) {
        ConnectivityManager cm =
                (ConnectivityManager) n.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm.getActiveNetworkInfo() == null){
            return false;
        }
        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Returns the absolute url unchanged, unless PREFS_NAME holds a non-empty "server_url": then
     * its scheme, host and port are replaced by that setting and the path is kept. For example,
     * with "http://127.0.0.1:8085/", "https://a.example/x/y" becomes "http://127.0.0.1:8085/x/y".
     */
    public static String absolute(Context ctx, String url) {
        String server = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("server_url", "");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "/" : url.substring(path));
    }

    /**
     * Returns the response body, or null when the response has no entity or a JSON or I/O error
     * occurs. It uses no instance state. The timeout covers only opening the connection, not
     * reading. Because execute blocks, callers on Android should run this off the main thread.
     */
    public String sendJson (ArrayList<NameValuePair> postParameters,
                            String url) {
        String response = null;

        HttpClient httpClient = new DefaultHttpClient();

        // set up connection timeout
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

        // instantiate a JSON object that will contains the POST parameter
        // send through the arraylist

        Results res = new Results();

        JSONObject jsonobj = new JSONObject();
        try {
            // instantiate a HttpPost object
            HttpPost httppost = new HttpPost(url);

            // looping through the post parameters to set them into the JSON object
            for (NameValuePair nvp: postParameters) {
                // JSONObject.put replaces earlier values, so with duplicate names the last pair
                // wins; on Android a null value removes the key rather than sending JSON null.
                jsonobj.put(nvp.getName(), nvp.getValue());
            }
            // serialize the data in the JSON object in a string format
            // into the HttpPost request
            httppost.setEntity(new StringEntity(jsonobj.toString()));

            // set up header content type and accept to json data
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            // execute the POST request
            HttpResponse httpresponse = httpClient.execute(httppost);

            // retrieve the incoming HTTP entity from the response
            HttpEntity httpEntity = httpresponse.getEntity();

            // check that the resulting HTTP entity is not null
            if (httpEntity != null){
                // read the incoming HTTP entity stream and pass that
                // string back through the response
                response = convertStreamToString(httpEntity.getContent());
                // Logs the whole body at info level; response is never null here, because
                // convertStreamToString always returns a string.
                Log.i("Read from server", response);

            }

        } catch (JSONException ex) {
            // Whatever response holds is returned, which is null unless the body had already been
            // read.
            return response;
        } catch (IOException ex) {
            // UnsupportedEncodingException and ClientProtocolException both extend IOException, so
            // they end here too.
            return response;
        }

        return response;
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after every line,
     * including the last: "a\r\nb" becomes "a\nb\n", and an empty stream gives "". On a read error
     * it returns the lines read so far. The stream is closed in every case.
     */
    public static String convertStreamToString (InputStream inputStream) {

        BufferedReader reader = new BufferedReader(new
                InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Same request pattern as sendJson but static, with the two parameters fixed and the url built
     * as epsDir + MEMBER_DATA. It returns "" instead of null when the response has no entity or a
     * request fails.
     */
    public static String getMemberData(String memberKey, String memberRequest, String epsDir){
        String response = "";

        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("member_key", memberKey));
            postParameters.add(new BasicNameValuePair("member_request", memberRequest));

            HttpClient httpClient = new DefaultHttpClient();

            // set up connection timeout
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);

            // instantiate a JSON object that will contains the POST parameter
            // send through the arraylist
            JSONObject jsonobj = new JSONObject();
            try {
                // instantiate a HttpPost object
                HttpPost httppost = new HttpPost(epsDir + RestClient.MEMBER_DATA);

                for (NameValuePair nvp: postParameters) {
                    jsonobj.put(nvp.getName(), nvp.getValue());
                }

                // serialize the data in the JSON object in a string format
                // into the HttpPost request
                httppost.setEntity(new StringEntity(jsonobj.toString()));

                // set up header content type and accept to json data
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");

                // execute the POST request
                HttpResponse httpresponse = httpClient.execute(httppost);
                // retrieve the incoming HTTP entity from the response
                HttpEntity httpEntity = httpresponse.getEntity();

                // check that the resulting HTTP entity is not null
                if (httpEntity != null){
                    // read the incoming HTTP entity stream and pass that
                    // string back through the response
                    response = convertStreamToString(httpEntity.getContent());
                    android.util.Log.i("Read from server", response);

                }

            } catch (JSONException ex) {
                Log.e(TAG, "JSON parse error: " + ex.toString());

            } catch (UnsupportedEncodingException ex) {

            } catch (ClientProtocolException ex) {

            } catch (IOException ex) {
                Log.e(TAG, "HttpPost error: " + ex.toString());

            }

        return response;
    }

    /**
     * Treats filePath as a bare file name: the image goes to a fixed folder under external
     * storage, with ".jpg" appended. Missing folders are created first. The media scanner is asked
     * to index that path whether or not the write worked, and the captured bitmap is returned
     * either way.
     */
    public static Bitmap takeScreenShot_a(Activity activity, String filePath){
        // create bitmap screen capture
        Bitmap bitmap;
        String string_path = android.os.Environment.getExternalStorageDirectory().toString();

        File root = new File(string_path, "/appname/media/HiperWeb Assets/");
        // create folder for images
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        String fileNam =  filePath;
        File file = new File(root,fileNam+".jpg");

        String Path= file.getAbsolutePath();

        View v1 = activity.getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache(true);
        // Copy the cache before disabling it on the next line, because disabling the drawing cache
        // releases it.
        bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        if (bitmap != null)
        {
            try
            {
                file.createNewFile();

                FileOutputStream ostream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                ostream.flush();
                ostream.close();
                // The toast appears only after the file has been written and closed without an
                // exception.
                Toast.makeText(activity, "Screenshot Taken Successfully", Toast.LENGTH_SHORT).show();
            }
            catch (FileNotFoundException ex)
            {
                // Write failures are only printed, so the caller still gets the bitmap and cannot
                // tell that no file was saved.
                ex.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        //Notifying media scanner
        MediaScannerConnection.scanFile(activity, new String[]{Path}, null,new MediaScannerConnection.OnScanCompletedListener() {

            @Override
            public void onScanCompleted(String path, Uri uri) {
            }
        });

        return bitmap;
    }

    /**
     * Unlike takeScreenShot_a, filePath here is a complete path and the capture is written there.
     * The fixed folder is created, and a fixed file name inside it is handed to the media scanner
     * before the capture happens. That scanned path is not the file this method writes.
     */
    public static Bitmap takeScreenShot(Activity activity, String filePath){
        Bitmap bitmap;

        // Store to sd card
        String string_path = android.os.Environment.getExternalStorageDirectory().toString();

        File root = new File(string_path, "/appname/media/app images/");
        // create folder for images
        if (!root.isDirectory()) {
            root.mkdirs();
        }
        String fileNam = "hey";
        File file = new File(root, fileNam + ".jpg");

        String Path= file.getAbsolutePath();

        // Scan files to notify the media scanner about the new file
        MediaScannerConnection.scanFile(activity, new String[]{Path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

        // Get the view from the Activity
        View v1 = activity.getWindow().getDecorView();
        v1.setDrawingCacheEnabled(true);
        v1.buildDrawingCache(true);
        bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        // Only the fixed folder is created, so the parent directory of filePath must already
        // exist; otherwise createNewFile throws, the error is printed, and the bitmap is still
        // returned.
        File imageFile=new File(filePath);

        if (bitmap != null)
        {
            try
            {
                imageFile.createNewFile();

                FileOutputStream ostream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                ostream.flush();
                ostream.close();
                Toast.makeText(activity, "Screenshot Taken Successfully", Toast.LENGTH_SHORT).show();
            }
            catch (FileNotFoundException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // The bitmap is returned even when saving failed.
        return bitmap;
    }
}
