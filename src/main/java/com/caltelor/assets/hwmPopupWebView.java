/*
 * Shows member web pages inside a full-screen WebView and adds the signed-in user's account values
 * from the "login_data" preferences to links that stay on member hosts. Pages call back into the
 * activity through the object registered as "demo". Its methods post work to the main thread
 * through mHandler to open the search, map or upload screens, or to show a dialog. The
 * "dashboard_mode" extra decides where back and Up lead. File-picker requests from pages are held
 * in mUploadMessage until onActivityResult completes them.
 */
package com.caltelor.assets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.upload.UploadActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class hwmPopupWebView extends AppCompatActivity {

    private WebView mWebView;
    /**
     * Created on the main thread with the activity. JavaScript interface methods run on a WebView
     * thread, so they start activities and show dialogs by posting Runnables here.
     */
    private Handler mHandler = new Handler();
    ProgressDialog progressDialog;
    ProgressBar pd = null;
    /**
     * Points to this activity. The inner classes use it as the Context for intents and dialogs.
     */
    Context activity = this;
    SubMenu subMenu1;
    private ActionBar actionbar;
    private Menu mainMenu;
    private String requestedURL;
    /**
     * Holds "UPLOAD", "GIS" or any other value. It stays null when no extras arrive, and a null
     * value takes the final else branches, because "UPLOAD".equals(null) is false.
     */
    private String sDashboardMode;
    private String jobcode;
    private String module;
    Boolean refresh;
    Context context;
    /**
     * The page's pending file-picker callback. It is set by openFileChooser and cleared after one
     * value is delivered.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int ACTIVITY_FROM_UPLOAD = 3;
    Activity activitys;
    private static final String LOG_TAG = "WebViewDemo";


    // called when hardware back key is pressed
    public void onBackPressed() {
        // UPLOAD mode returns RESULT_OK with the jobcode and module this view was opened with, so
        // the caller learns which job it came from.
        if ("UPLOAD".equals(sDashboardMode)) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("jobcode", jobcode);
            returnIntent.putExtra("module", module);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        } else if ("GIS".equals(sDashboardMode)) {
            // GIS mode finishes with the custom result code 1234, which the caller has to test for
            // itself.
            setResult(1234);
            finish();
        } else {
            // In every other mode this goes to ActivityAssetSearch. CLEAR_TOP removes activities
            // above an existing instance, and a negative request code means no result is ever
            // delivered back here.
            final Intent intent = new Intent(this, ActivityAssetSearch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, -1);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean success = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up repeats the back-key handling for UPLOAD and GIS. In other modes it opens
                // hwmMapActivity instead of the search screen, so Up and back lead to different
                // places.
                if ("UPLOAD".equals(sDashboardMode)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("jobcode", jobcode);
                    returnIntent.putExtra("module", module);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                } else if ("GIS".equals(sDashboardMode)) {
                    setResult(1234);
                    finish();
                } else {
                    final Intent intent = new Intent(this, hwmMapActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, -1);
                    finish();

                }
                success = true;
                break;
            case R.id.addasset:
                // reload the current page
                mWebView.loadUrl("javascript:window.location.reload( true )");
                success = true;
                break;
            default:
                // Items not handled here go to the superclass, which returns false when it does
                // not handle them either.
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }
    /*----------==========< Callback Method >==========-----------*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only file-chooser results are handled; any other request code is ignored.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage) return;
            // A cancelled or empty pick becomes null. It is still delivered, so the page's pending
            // chooser callback always receives an answer.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so a later result cannot be sent to a callback that has already been
            // answered.
            mUploadMessage = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_popup);

        initUI();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "ClickableViewAccessibility"})
    private void initUI() {


        SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // Conditional: For direct login, check internal data store for member status.
        String userCode = loginPreferences.getString("userCode", null);
        String memberKey = loginPreferences.getString("memberKey", null);
        String memberId = loginPreferences.getString("memberID", null);
        String empId = loginPreferences.getString("employeeID", null);
        String userName = loginPreferences.getString("userName", null);
        String defaultModule = loginPreferences.getString("defaultModule", null);
        final boolean loginValid = loginPreferences.getBoolean("loginValid", true);

        SharedPreferences membershipPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String memberUrl = membershipPreferences.getString("member_url", null);

        refresh = false;

        actionbar = getSupportActionBar();

        // getSupportActionBar is dereferenced directly, so this activity needs a theme that
        // provides an action bar.
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // Makes the window fill the screen in both directions, whatever size the theme would give
        // it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);;

        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);

        boolean jse = mWebView.getSettings().getJavaScriptEnabled();
        webSettings.setJavaScriptEnabled(true);
        // Every load goes to the network. onPageFinished also clears the cache after each page.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // With a wide viewport and a 50 percent initial scale, pages are laid out at their full
        // width and shown zoomed out. The built-in zoom controls let the user zoom in.
        mWebView.setInitialScale(50);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Exposes the interface to page script as window.demo. Every @JavascriptInterface method
        // below can be called by any page loaded in this view.
        mWebView.addJavascriptInterface(new DemoJavaScriptInterface(activity), "demo");
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // The view takes focus on press and release when it lacks it. Returning false leaves
        // normal WebView touch handling in place.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // process intent and load the appropriate web page
        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded here, and sDashboardMode, jobcode and module stay null.
        if (extras != null) {
            sDashboardMode = "";
            requestedURL = extras.getString("requested_url");
            String requestedJobCostURL = extras.getString("requested_job_cost_url");
            sDashboardMode = extras.getString("dashboard_mode");
            String serviceTypeCode = extras.getString("service_type");
            String addressCheckData = extras.getString("currentAddress");
            jobcode = extras.getString("jobcode");
            module = extras.getString("module");

            addressCheckData = addressCheckData + "&svcTypeCode=" + serviceTypeCode;
            String requestedURL = extras.getString("srURL") + addressCheckData;
            // when a job cost URL was passed, load the job cost screen with the appropriate parameters
            if (requestedJobCostURL != null) {

                // prepare URL and replace homepage URL with requested job cost URL
                String requestedJobCostEncodedURL = requestedJobCostURL + "&mi=" + memberId + "&ei=" + empId + "&en=" + userName + "&ec=" + userCode;
                // The parameters begin with "&", so the passed URL must already have a query
                // string. For example, "…/cost.aspx?job=7" becomes
                // "…/cost.aspx?job=7&mi=…&ei=…&en=…&ec=…". A missing preference is appended as the
                // text "null".
                mWebView.loadUrl(requestedJobCostEncodedURL);
            }


        }

        // From now on, every page start checks memberKey and shows progress, and every link is
        // checked and rewritten by HelloWebViewClient.
        mWebView.setWebViewClient(new HelloWebViewClient());
        // These openFileChooser overloads are the callbacks older WebView versions invoke for file
        // inputs. Each one stores the callback and opens a system chooser, whose result comes back
        // through onActivityResult with FILECHOOSER_RESULTCODE.
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }

            // Unlike the other two overloads, this one ignores acceptType and allows any file type
            // rather than images only.
            public void openFileChooser(ValueCallback valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);
            }
        });
    }

    public void initMap() {
        // Opens the map on top of this activity without finishing it.
        startActivity(new Intent(activity, hwmMapActivity.class));
    }

    /**
     * Builds the inspections home address from member_url_inspections plus the inspections_home
     * string, then adds "?mi=…&ei=…&en=…&uID=…". Unlike link rewriting, it does not add "ec".
     */
    public void initInspections() {

        SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        // Conditional: For direct login, check internal data store for member status.
        String userCode = loginPreferences.getString("userCode", null);
        String memberKey = loginPreferences.getString("memberKey", null);
        String memberId = loginPreferences.getString("memberID", null);
        String empId = loginPreferences.getString("employeeID", null);
        String userName = loginPreferences.getString("userName", null);
        String defaultModule = loginPreferences.getString("defaultModule", null);
        // load URL
        SharedPreferences membershipPreferences = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String memberUrl = membershipPreferences.getString("member_url", null);
        String memberInspectionsUrl = membershipPreferences.getString("member_url_inspections", null);
        String memberExeUrl = membershipPreferences.getString("member_url_executive", null);
        String memberWebServicesUrl = membershipPreferences.getString("member_url_web_services", null);


        String strBaseUrl = memberInspectionsUrl + getString(R.string.inspections_home);
        String strParameters = "?mi=" + memberId + "&ei=" + empId + "&en=" + userName + "&uID=" + userCode;
        String strUrl = strBaseUrl + strParameters;

        mWebView.loadUrl(strUrl);

    }

    /**
     * Called when memberKey is missing. It opens the login screen and finishes this activity.
     */
    public void logoutintent() {

        Intent loginActivityIntent = new Intent(activity, LoginActivity.class);
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginActivityIntent);
        finish();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a dialog that can only be closed with its "Go Back" button, because
     * setCancelable(false) ignores the back key.
     */
    public void alertDialog(String title, final String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Go Back",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();

    }
    public void onPause(){
        super.onPause ();
    }



    /**
     * Confirms every JavaScript alert at once. Returning true means no dialog appears and the page
     * script continues.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }


    /**
     * The WebView calls these methods off the main thread. Each one posts its work to mHandler,
     * because activities and dialogs must be started on the UI thread.
     */
    final class DemoJavaScriptInterface {
        DemoJavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void clickOnAndroid() {
            mHandler.post(new Runnable() {
                public void run() {
                    Intent searchPageIntent = new Intent(activity, ActivityAssetSearch.class);
                    startActivity(searchPageIntent);
                }
            });
        }

        @JavascriptInterface
        public void clickMenuSR() {
            mHandler.post(new Runnable() {
                public void run() {
                    Intent searchPageIntent = new Intent(activity, ActivityAssetSearch.class);
                    Bundle extras = new Bundle();
                    extras.putString("action", "SR");
                    searchPageIntent.putExtras(extras);
                    startActivity(searchPageIntent);
                }
            });
        }

        /**
         * Passes the current dashboard mode on to the map and finishes this activity, so back from
         * the map does not return here.
         */
        @JavascriptInterface
        public void clickMapDashboard() {
            mHandler.post(new Runnable() {
                public void run() {
                    Intent mapDashboardPopUpIntent = new Intent(activity, hwmMapActivity.class);
                    mapDashboardPopUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle extras = new Bundle();
                    extras.putString("action", "DASHBOARD");
                    extras.putString("dashboard_mode", sDashboardMode);
                    mapDashboardPopUpIntent.putExtras(extras);
                    startActivity(mapDashboardPopUpIntent);
                    finish();
                }
            });
        }

        /**
         * Always shows the user-rights dialog; no navigation happens.
         */
        @JavascriptInterface
        public void clickMenuSO() {
            mHandler.post(new Runnable() {
                public void run() {
                    alertDialog("Invalid User Rights", "You do not have the proper user rights to use this feature.");
                }
            });
        }

        @JavascriptInterface
        public void retryConnection() {
            mHandler.post(new Runnable() {
                public void run() {
                    Intent searchPageIntent = new Intent(activity, ActivityAssetSearch.class);
                    startActivity(searchPageIntent);
                }
            });
        }


        @JavascriptInterface
        public void cameraAndroid(final String wosoid, final String module, final String path, final String url) {
            mHandler.post(new Runnable() {
                public void run() {
                    String urlEncoded = "";
                    try {
                        // Only path is URL-encoded; for example, "a b/c" becomes "a+b%2Fc". The
                        // other values pass through unchanged, and path stays "" if encoding
                        // throws.
                        urlEncoded = URLEncoder.encode(path, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(hwmPopupWebView.this, UploadActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("wosoid", wosoid);
                    extras.putString("module", module);
                    extras.putString("path", urlEncoded);
                    extras.putString("url", url);
                    intent.putExtras(extras);

                    startActivity(intent);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String toString() {
            return "demo";
        }

        Context mContext;
    }

    private class HelloWebViewClient extends WebViewClient {

        /**
         * A single progress dialog is shared by onPageStarted and shouldOverrideUrlLoading. Each
         * creates a new one only when none is showing, and onPageFinished dismisses it.
         */
        private ProgressDialog dialog = null;
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            view.clearCache(true);

        }
    @Override
    public void onReceivedError( WebView view, int errorCode, String description, String  failingUrl)
    {
        // Any load error reported through this callback replaces the page with the bundled
        // NoInternetConnection.htm asset.
        mWebView.loadUrl("file:///android_asset/NoInternetConnection.htm");
    }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // memberKey is re-read at every page start. If it is missing, the login screen is
            // opened, but the progress dialog below is still created.
            SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            // Conditional: For direct login, check internal data store for member status.
            String memberKey = null;
            memberKey = loginPreferences.getString("memberKey", null);
            if (memberKey == null) {
                logoutintent();
            }
            super.onPageStarted(view, url, favicon);
            if(dialog == null || !dialog.isShowing()){
                dialog = new ProgressDialog(activity);
                dialog.setTitle("");
                dialog.show();
            }
        }

        /**
         * Accepts a URL only when its host matches, case-insensitively, the host of the current
         * page or of one of the four stored member URLs. A URL without a host, such as
         * "mailto:a@b", is rejected.
         */
        private boolean isAllowedHost(String url, WebView view) {
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            SharedPreferences prefs = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String[] trusted = {view.getUrl(), prefs.getString("member_url", null),
                    prefs.getString("member_url_inspections", null), prefs.getString("member_url_executive", null),
                    prefs.getString("member_url_web_services", null)};
            for (String t : trusted) {
                if (t != null && host.equalsIgnoreCase(Uri.parse(t).getHost())) return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // links to other sites open outside the app without account parameters
            if (!isAllowedHost(url, view)) {
                try {
                    // Rejected links go to whichever app handles ACTION_VIEW, without account
                    // parameters. If no app can open them, the exception is printed and the link
                    // is dropped.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Shows progress before the rewritten URL is loaded, so in-site clicks display the
            // dialog at once.
            if(dialog == null || !dialog.isShowing()) {
                dialog = new ProgressDialog(activity);
                dialog.setTitle("");
                dialog.show();
            }

            SharedPreferences loginPreferences = getSharedPreferences("login_data", Context.MODE_PRIVATE);
            // Conditional: For direct login, check internal data store for member status.
            String userCode = loginPreferences.getString("userCode", null);
            String memberKey = loginPreferences.getString("memberKey", null);
            String memberId = loginPreferences.getString("memberID", null);
            String empId = loginPreferences.getString("employeeID", null);
            String userName = loginPreferences.getString("userName", null);
            final boolean loginValid = loginPreferences.getBoolean("loginValid", true);
            if (memberKey == null) {
                logoutintent();
            }
            // if query string params already exist on URL, then append to URL; otherwise start new parameters
            int index = url.indexOf('?');
            if (index > 0) {
                url = url + "&mi=" + memberId + "&ei=" + empId + "&en=" + userName + "&ec=" + userCode + "&uID=" + userCode;
                view.loadUrl(url);
            } else {
                url = url + "?mi=" + memberId + "&ei=" + empId + "&en=" + userName + "&ec=" + userCode + "&uID=" + userCode;
                view.loadUrl(url);
            }
            // Returning true cancels the original navigation, so only the rewritten URL loads. A
            // link that already carries these parameters gets a second set appended.
            return true;
        }
    }
}
