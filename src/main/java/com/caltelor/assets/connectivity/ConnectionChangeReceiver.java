/*
 * Uploads locally stored inspection results and images to a web service when a connectivity
 * broadcast arrives, and removes each stored row once the server accepts it. onReceive calls
 * checkStoredDataV2, which reads every row of survey_results_master and starts one
 * saveInspectionData task per row; checkStoredImages does the same for the images table with
 * uploadBackGroundImages. Each task does its HTTP POST in doInBackground, then in onPostExecute
 * parses the reply, deletes the matching row and raises a notification unless the server returned
 * "ERROR". The outer fields act as per-row scratch values, and mContext is shared by all tasks and
 * is set by whichever task was constructed last. The base URL and member key come from the
 * "membership_data" and "login_data" SharedPreferences.
 */
package com.caltelor.assets.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StrictMode;

import com.caltelor.assets.db.DatabaseHandler;
import com.caltelor.assets.util.Base64;
import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its tasks are inner (non-static) classes, so they reach mContext and resizeBitMapImage1 through
 * the outer instance.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Created eagerly when the class loads, so getInstance hands back this one shared receiver.
     */
    private static ConnectionChangeReceiver instance = new ConnectionChangeReceiver();

    public static ConnectionChangeReceiver getInstance() {
        return instance;
    }

    /**
     * Every task constructor overwrites this, and both doInBackground and onPostExecute read it,
     * so all tasks in flight use the context of the most recently constructed task.
     */
    Context mContext;

    /**
     * Scratch values for the current cursor row. They are reset and refilled for each row and
     * passed into execute() as arguments, so the tasks get their own copies.
     */
    private String y_member_id = ""; private String y_user_code = ""; private String y_survey_inspection_id = ""; private String y_asset_id = "";
    private String y_wo_rec_id = ""; private String y_task_id = "";  private String y_answer_id_array= "";
    private String y_module_code = ""; private String y_file_name = ""; private String y_rec_id = "";  private String y_image_id_PK = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that null drives the
        // branch below.
        NetworkInfo activeNetwork   = connectivity.getActiveNetworkInfo();
        NetworkInfo              mobile                                 = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (activeNetwork != null) { // connected to the internet
            // Any exception from the upload pass is swallowed, so onReceive still returns
            // normally.
            try {
                checkStoredDataV2(context);
            } catch (Exception ex) {
            }
        }

        // Mobile, when no active network was found: otherwise every row would be sent twice
        else if (mobile != null) {
            checkStoredDataV2(context);

        }

    }

    /**
     * Runs on the thread that calls it and only queues the uploads. A row stays in the table until
     * its own task's success path deletes it, so a second pass before then queries that row again.
     */
    public void checkStoredDataV2(Context context) {

        DatabaseHandler db = new DatabaseHandler(context);
        SQLiteDatabase sqdb =db.getWritableDatabase();

        String sqlSelect = "";
        Cursor cr = null;

        sqlSelect = "SELECT  * FROM survey_results_master";
        cr = sqdb.rawQuery(sqlSelect, null);
        // An empty table makes moveToFirst return false, so no task is started.
        if (cr.moveToFirst()) {
            do {

                y_member_id = ""; y_user_code = ""; y_survey_inspection_id = ""; y_asset_id = "";
                y_wo_rec_id = ""; y_task_id = "";  y_answer_id_array= "";

                y_member_id = cr.getString(cr.getColumnIndex("member_id"));
                y_user_code = cr.getString(cr.getColumnIndex("user_code"));
                y_survey_inspection_id = cr.getString(cr.getColumnIndex("survey_inspection_id"));
                y_asset_id = cr.getString(cr.getColumnIndex("asset_id"));
                y_wo_rec_id = cr.getString(cr.getColumnIndex("wo_rec_id"));
                y_task_id = cr.getString(cr.getColumnIndex("task_id"));
                y_answer_id_array = cr.getString(cr.getColumnIndex("answer_id_array"));

                // Null job fields become empty strings, so the task's wo_rec_id check leaves
                // wo_rec_id and task_id out of the request.
                if (y_wo_rec_id == null) { y_wo_rec_id = ""; }
                if (y_task_id == null) { y_task_id = ""; }

                // Member and user code travel with each row, since the fields are overwritten before the tasks run
                new saveInspectionData(context).execute(y_survey_inspection_id, y_asset_id,  y_wo_rec_id,  y_task_id,  y_answer_id_array, y_member_id, y_user_code);

            } while (cr.moveToNext());
        }
        sqdb.close();
        cr.close();
    }

    /**
     * Posts one stored inspection row. The execute() arguments come in this order: survey id,
     * asset id, wo_rec_id, task id, answer array, member id, user code.
     */
    public class saveInspectionData extends AsyncTask<String, Void, String> {

        String l_survey_inspection_id; String l_asset_id; String l_wo_rec_id; String l_task_id; String l_answer_id_array;
        String l_member_id; String l_user_code;

        //Get Context
        public  saveInspectionData(Context context) {
            // Sets the outer field rather than a task field, so this context replaces the one any
            // earlier task stored.
            ConnectionChangeReceiver.this.mContext=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // Copied into task fields because onPostExecute needs the member, survey and job ids
            // to find the row to delete.
            l_survey_inspection_id = args[0];
            l_asset_id = args[1];
            l_wo_rec_id = args[2];
            l_task_id = args[3];
            l_answer_id_array = args[4];
            l_member_id = args[5];
            l_user_code = args[6];

            SharedPreferences pref = mContext.getSharedPreferences("login_data", 0); // 0 - for private mode
            // member_key comes from the login preferences, while user_code in the request comes
            // from the stored row.
            String memberKey = pref.getString("memberKey", null);
            String userCode = pref.getString("userCode", null);
            String employeeID = pref.getString("employeeID", null);
            String response = "";

            //Get Settings Data
            SharedPreferences pref_inner = mContext.getSharedPreferences("membership_data", 0); // 0 - for private mode
            // The endpoint path below is appended straight to this base URL, so the stored value
            // must end where that path can follow.
            String m_contents_url = pref_inner.getString("member_url_web_services", null);

            //List of parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
            nameValuePairs.add(new BasicNameValuePair("user_code", l_user_code));
            nameValuePairs.add(new BasicNameValuePair("survey_inspection_id", args[0]));
            nameValuePairs.add(new BasicNameValuePair("asset_id", args[1]));
            nameValuePairs.add(new BasicNameValuePair("answer_id_array", args[4]));
            // Job fields go out only for a non-empty wo_rec_id. For example, a row with wo_rec_id
            // "" sends five keys, and one with "12" sends seven.
            if( !"".equals(l_wo_rec_id) && l_wo_rec_id != null) {
                nameValuePairs.add(new BasicNameValuePair("wo_rec_id", l_wo_rec_id));
                nameValuePairs.add(new BasicNameValuePair("task_id", l_task_id));
            }

            //http post
            HttpClient httpclient = new DefaultHttpClient();
            // The 15000 ms limit covers only setting up the connection.
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            try {
                response = "";
                HttpPost httppost = null;
                httppost  = new HttpPost(m_contents_url + "hwServices/CISService.svc/saveInspectionResults");

                //Convert Strings to JSON
                JSONObject obj = new JSONObject();
                // Flattens the pairs into one flat JSON object. org.json's put with a null value
                // removes the key, so a missing memberKey leaves member_key out of the body.
                for (NameValuePair nameValuePair : nameValuePairs) {
                    obj.put(nameValuePair.getName(),nameValuePair.getValue());
                }

                httppost.setEntity(new StringEntity(obj.toString()));
                //adding header
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse results = httpclient.execute(httppost);
                HttpEntity entity = results.getEntity();

                //getting response from server
                if(entity != null) {
                    // RestClient reads the whole response body into one string.
                    response = RestClient.convertStreamToString(entity.getContent());
                }

            } catch (JSONException ex) {
                // A failed request or build leaves the response empty, so onPostExecute does
                // nothing and the row waits for the next broadcast.
                response = "";
            } catch (IOException e) {
                response = "";
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);
            String return_result;

            //View Results
            if(response != null) {
                try {
                    /*
                        PARSE JSON
                     */
                    if(!"".equals(response) && !"[null]".equals(response.trim())) {

                        //Parsing into JSON object
                        JSONObject obj_response = new JSONObject("{'SaveInspectionResults':" + response + "}");
                        JSONArray contacts = obj_response.getJSONArray("SaveInspectionResults");
                        JSONObject c = contacts.getJSONObject(0);
                        return_result       = c.getString("results_id");

                        // Any value other than the exact string "ERROR" counts as success. The row
                        // is deleted by member id, survey id and wo_rec_id, and the returned id is
                        // shown in a notification.
                        if(!"ERROR".equals(return_result)) {
                            DatabaseHandler db = new DatabaseHandler(mContext);
                            SQLiteDatabase sqdb =db.getWritableDatabase();
                            db.deleteInspectionResultsRow(sqdb, l_member_id, l_survey_inspection_id, l_wo_rec_id);
                            sqdb.close();
                            db.close();

                            DatabaseHandler.createNotification(mContext,return_result);
                        }

                    }


                } catch (JSONException e) {
                }
            }
        }
    }


    /**
     * Works the same way as checkStoredDataV2, but for the images table, and starts one
     * uploadBackGroundImages task per row.
     */
    public void checkStoredImages(Context context) {

        DatabaseHandler db = new DatabaseHandler(context);
        SQLiteDatabase sqdb =db.getWritableDatabase();

        String sqlSelect = "";
        Cursor cr = null;

        sqlSelect = "SELECT  * FROM images";
        cr = sqdb.rawQuery(sqlSelect, null);
        if (cr.moveToFirst()) {
            do {
                y_member_id = ""; y_user_code = ""; y_module_code = ""; y_rec_id = ""; y_file_name = ""; y_image_id_PK = "";

                y_image_id_PK = cr.getString(cr.getColumnIndex("image_id_PK"));
                y_member_id = cr.getString(cr.getColumnIndex("member_id"));
                y_user_code = cr.getString(cr.getColumnIndex("user_code"));
                y_file_name = cr.getString(cr.getColumnIndex("file_name"));
                y_rec_id = cr.getString(cr.getColumnIndex("rec_id"));
                y_module_code = cr.getString(cr.getColumnIndex("module_code"));

                new uploadBackGroundImages(context).execute(y_member_id, y_user_code, y_rec_id,  y_module_code, y_file_name, y_image_id_PK);

            } while (cr.moveToNext());
        }
        sqdb.close();
        cr.close();
    }

    /**
     * Decodes in two passes. The first pass reads only the dimensions, then a power-of-two sample
     * size is chosen from the axis whose size is farther from its target. Example: 4000x3000
     * against 1000x800 gives |3000-800|=2200 and |4000-1000|=3000, so the width is used:
     * 4000/1000=4, log2 is 2, and the sample size is 4.
     */
    public static Bitmap resizeBitMapImage1(String filePath, int targetWidth, int targetHeight) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options_size = new BitmapFactory.Options();
            options_size.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeFile(filePath, options_size);

            double sampleSize = 0.0;
            // The division is integer division. For example, a height of 3000 against 800 gives 3,
            // which the power-of-two step below lowers to 2.
            Boolean scaleByHeight = Math.abs(options_size.outHeight - targetHeight) >= Math.abs(options_size.outWidth - targetWidth);
            // Tiny images keep sampleSize 0. A source smaller than its target also ends at 0,
            // because log(0) is negative infinity and 2 raised to it is 0. BitmapFactory treats
            // any inSampleSize of 1 or less as 1.
            if (options_size.outHeight * options_size.outWidth * 2 >= 1638) {
                // Sample size: largest power of 2 not above the size ratio
                sampleSize = scaleByHeight
                        ? options_size.outHeight / targetHeight
                        : options_size.outWidth / targetWidth;
                sampleSize = (int) Math.pow(2d, Math.floor(Math.log(sampleSize) / Math.log(2d)));
            }

            // Do the actual decoding
            options_size.inJustDecodeBounds = false;
            // A 128-byte scratch buffer that the decoder uses while reading the file.
            options_size.inTempStorage = new byte[128];

            // Retries the decode with a doubled sample size each time an Exception is thrown. The
            // loop ends on the first call that returns, even if that call returns null.
            while (true) {
                try {
                    options_size.inSampleSize = (int) sampleSize;
                    bitmap = BitmapFactory.decodeFile(filePath, options_size);
                    break;
                } catch (Exception ex) {
                    try {
                        sampleSize = sampleSize * 2;
                    } catch (Exception ex1) {
                    }
                }
            }
        } catch (Exception ex) {
        }
        return bitmap;
    }

    /**
     * Uploads one stored image. The execute() arguments come in this order: member id, user code,
     * rec id, module code, file path, image primary key.
     */
    public class uploadBackGroundImages extends AsyncTask<String, Void, String> {

        String l_member_id; String l_user_code; String l_rec_id;  String l_module_code; String l_file_name; String s_image_id_PK;

        //Get Context
        public  uploadBackGroundImages(Context context) {
            ConnectionChangeReceiver.this.mContext=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            l_member_id = args[0];
            l_user_code = args[1];
            l_rec_id = args[2];
            l_module_code = args[3];
            l_file_name = args[4];
            s_image_id_PK = args[5];

            HttpConnectionParams.setConnectionTimeout(new DefaultHttpClient().getParams(), 15000);

            JSONObject jsonObject = new JSONObject();
            String response = null;


            try {
                SharedPreferences pref = mContext.getSharedPreferences("membership_data", 0); // 0 - for private mode
                String member_url_web_services = pref.getString("member_url_web_services", null);

                SharedPreferences pref_login_data = mContext.getSharedPreferences("login_data", 0); // 0 - for private mode
                String memberKey = pref_login_data.getString("memberKey", null);
                String userCode = pref_login_data.getString("userCode", null);
                String clientName = pref_login_data.getString("userName", null);

                //Source file
                String sourceDir = l_file_name;

                //Upload URL
                String targetdURL  = member_url_web_services
                        + "hwServices/WSUploadForm.aspx/?memberkey="
                        + memberKey
                        + "&empcode="
                        + userCode
                        + "&type=SO"
                        + "&id="
                        + l_rec_id
                        + "&filename=image001.jpg";

                // A file that cannot be decoded ends the task with a null response, so
                // onPostExecute keeps the row.
                Bitmap bm = resizeBitMapImage1(sourceDir, 1000,800);
                if (bm == null) {
                    return response;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is recompressed as JPEG at quality 90, and the bytes are
                // Base64-encoded into the image_data form field.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, baos); //bm is the bitmap object
                byte[] byteArrayImage = baos.toByteArray();

                // Relaxes StrictMode's thread policy for this worker thread only.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("image_data", Base64.encodeBytes(byteArrayImage)));

                //Add Module
                if( "".equals(l_module_code) || null == l_module_code) {
                    // An empty or null module code is sent as "CM".
                    l_module_code = "CM";
                }
                if( "".equals(l_rec_id) || null == l_rec_id) {
                    l_rec_id = "";
                }

                baos.flush();
                baos.close();
                // The pixel memory can be freed here because the compressed bytes are already held
                // in byteArrayImage.
                bm.recycle();


                nameValuePairs.add(new BasicNameValuePair("FileName", sourceDir));
                nameValuePairs.add(new BasicNameValuePair("memberkey", memberKey));
                nameValuePairs.add(new BasicNameValuePair("empcode", userCode));
                nameValuePairs.add(new BasicNameValuePair("modulecode", l_module_code));
                nameValuePairs.add(new BasicNameValuePair("recid", l_rec_id));

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost  = new HttpPost(targetdURL);
                // Sent as a URL-encoded form body, unlike the JSON body of the inspection upload.
                UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(nameValuePairs);

                httppost.setEntity(reqEntity);
                HttpResponse results = httpclient.execute(httppost);
                HttpEntity entity  = results.getEntity();

                //getting response from server
                if(entity != null) {
                    response = RestClient.convertStreamToString(entity.getContent());
                }

            } catch (IOException ex) {

            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);
            String return_result;

            if(response != null) {
                try {
                    /*
                        PARSE JSON
                     */
                    if(!"".equals(response) && !"[null]".equals(response.trim())) {

                        //Parsing into JSON object
                        JSONObject obj_response = new JSONObject(
                                "{'SaveImageResults':" + response + "}");
                        JSONArray contacts = obj_response.getJSONArray("SaveImageResults");

                        JSONObject c = contacts.getJSONObject(0);
                        // The success field here is return_message, not results_id. Any value
                        // except "ERROR" leads to deletion.
                        return_result       = c.getString("return_message");

                        if(!"ERROR".equals(return_result)) {
                            DatabaseHandler db = new DatabaseHandler(mContext);
                            SQLiteDatabase sqdb =db.getWritableDatabase();
                            // The stored key string is parsed as an int, so "17" deletes image row
                            // 17 for that member. Text that is not a number throws
                            // NumberFormatException, which the JSONException handler does not
                            // catch.
                            db.deleteImage(sqdb, l_member_id, Integer.parseInt(s_image_id_PK));
                            sqdb.close();
                            db.close();

                            // The notification text for images is always the fixed word "Image",
                            // not a server value.
                            DatabaseHandler.createNotification(mContext, "Image");
                        }
                    }

                } catch (JSONException e) {
                }
            }

        }
    }

}
