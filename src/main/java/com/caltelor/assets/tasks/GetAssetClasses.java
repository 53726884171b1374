/*
 * Posts a caller-built list of name/value pairs as a flat JSON object to a caller-supplied URL on
 * a background thread, and hands the raw reply text to a listener on the UI thread. Unlike the
 * other tasks, it reads no preferences and does not wrap the response. The listener has to be set
 * with setOnSelectedListener before execute, because onPostExecute calls it without a null check.
 */
package com.caltelor.assets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caltelor.assets.util.RestClient;
import com.caltelor.assets.util.Results;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAssetClasses extends AsyncTask<String,Void,String> {

    Context context;
    ArrayList<NameValuePair> params=new ArrayList<NameValuePair>();
    String wsurl;
    private GetAssetClasses asyncGetDetail;
    OnTaskCompleted listener;

    public interface OnTaskCompleted{
        void onTaskCompleted(String sResponse);
    }

    public void setOnSelectedListener(OnTaskCompleted listener){
        this.listener = listener;
    }

    /**
     * wsurl is used as the complete endpoint URL, with no path appended, and params supplies every
     * key of the request body.
     */
    public GetAssetClasses(Context context,ArrayList<NameValuePair> params,String wsurl)
    {
        this.context=context;
        this.params = params;
        this.wsurl = wsurl;
    }


    @Override
    protected String doInBackground(String... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        Results res = new Results();
        JSONObject holder = new JSONObject();
        // This starts as null, so the listener receives null, not an empty string, when the
        // request fails or the reply has no body.
        String resultJSON=null;
        try
        {
            HttpPost request = new HttpPost(this.wsurl);
            // this.params is the list from the constructor; the varargs parameter with the same
            // name is not read.
            for (NameValuePair nvp : this.params) {
                holder.put(nvp.getName(), nvp.getValue());
            }

            StringEntity entity = new StringEntity(holder.toString());
            request.setEntity(entity);
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");
            HttpResponse response_ws = httpClient.execute(request);

            HttpEntity resEntity = response_ws.getEntity();
            if (resEntity != null) {
                resultJSON = RestClient.convertStreamToString(resEntity.getContent());
            }

        }
        catch(JSONException  | IOException e)
        {
        }
        return resultJSON;

    }
    @Override
    protected void onPreExecute() {
    }
    @Override
    protected void onPostExecute(String result) {
        // This throws a NullPointerException if no listener was set before the task ran.
        listener.onTaskCompleted(result);
    }


}
