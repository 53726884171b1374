/*
 * Shows an asset page from the server in a full-screen WebView and routes actions from that page
 * to native screens. onCreate calls initUI, which reads the login and membership preferences, sets
 * up the WebView, reads the intent extras, and loads the job cost URL with member, employee and
 * user parameters added to it. That URL's host is saved in trustedHost. HelloWebViewClient keeps
 * links on that host inside the view, adds the same parameters to them, and passes links to other
 * hosts to an outside viewer. Page scripts call the "demo" bridge, whose methods post to mHandler.
 * sDashboardMode, taken from the extras, decides what the back and home buttons do.
 */
package com.caltelor.assets;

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
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.caltelor.assets.assets.AssetEditEntry;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.upload.UploadActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class hwmPopupAssetWebView extends AppCompatActivity {

	ProgressDialog progressDialog;
	private static final String LOG_TAG = "WebViewDemo";
	private WebView mWebView;
	private Menu mainMenu;
	SubMenu subMenu1;
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper;
	 * bridge methods post Runnables here so that activities start on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Comes from the "dashboard_mode" extra. "UPLOAD" and "GIS" select the exits that return a
	 * result; any other value, including null when the intent has no extras, opens another screen
	 * instead.
	 */
	private  String sDashboardMode;
	private ActionBar actionbar;
	ProgressBar pd = null;
	Boolean refresh;
	Context context;
	Activity activitys;
	Context activity = this;
	private String requestedURL;
	private String jobcode;
	private String module;
	private String asset_id;
	private String asset_code;
	private String asset_desc;
	/**
	 * Host of the job cost URL that initUI loads. It stays null when no such URL was passed, and
	 * then shouldOverrideUrlLoading sends every link outside the app.
	 */
	private String trustedHost;

	@Override
	public void onBackPressed() {
		// equals is called on the literal, so a null mode falls through to the last branch instead
		// of throwing.
		if("UPLOAD".equals(sDashboardMode)){
			Intent i = new Intent();
			// Set activity output variables
			i.putExtra("jobcode", jobcode);
			i.putExtra("module",module);
			// Set result and finish this Activity
			setResult(RESULT_OK, i);
			finish();
		}else if ("GIS".equals(sDashboardMode)) {
			// The caller gets result code 1234 with no data intent.
			setResult(1234);
			finish();
		}else{
			Intent iCl = new Intent(this, ActivityAssetSearch.class);
			iCl.setFlags(iCl.FLAG_ACTIVITY_CLEAR_TOP);
			// A negative request code means no result comes back from the started screen; this
			// activity then finishes.
			startActivityForResult(iCl, -1);
			this.finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Boolean Valid = false;
		switch(item.getItemId()) {
			
		// Works like back, except that the last branch opens hwmMapActivity instead of
		// ActivityAssetSearch.
		case android.R.id.home:
			if("UPLOAD".equals(sDashboardMode)){
				Intent i = new Intent();
				// Set activity output variables
				i.putExtra("jobcode", jobcode);
				i.putExtra("module",module);
				// Set result and finish this Activity
				setResult(RESULT_OK, i);
				finish();
				return true;
			}else if ("GIS".equals(sDashboardMode)) {
				setResult(1234);
				finish();
				return true;
			}else{
				Intent iCl = new Intent(this, hwmMapActivity.class);
				iCl.setFlags(iCl.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivityForResult(iCl, -1);
				this.finish();
				return true;
			}
		case R.id.addasset:
			// A javascript: URL runs in the current page, so this does a forced reload of whatever
			// page is showing.
			mWebView.loadUrl("javascript:window.location.reload( true )");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Request code for the file chooser. onActivityResult only delivers a picked file for this
	 * code.
	 */
	private static final int FILECHOOSER_RESULTCODE = 1;
	private static final int ACTIVITY_FROM_UPLOAD = 3;
	/**
	 * Holds the page's upload callback from openFileChooser until onActivityResult answers it. It
	 * is cleared after one use.
	 */
	private ValueCallback<Uri> mUploadMessage;

	// handles the result from the file chooser and reloads the page
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes, such as 1234 from AssetEditEntry, skip the callback but still reach
		// the reload at the end. A chooser result with no pending callback returns without
		// reloading.
		if(requestCode != FILECHOOSER_RESULTCODE) {
			;
		} else if (null != mUploadMessage) {
			Uri result = null;
			// A cancelled pick or a missing intent sends null, which still completes the page's
			// pending upload.
			if (intent != null && resultCode == RESULT_OK) {
				result = intent.getData();
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else {
			return;
		}
		mWebView.reload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_asset_popup);
	initUI();
}

		/**
		 * Order matters here: the action bar and WebView settings come first, then the bridge and
		 * the touch listener, then the extras, which may start a load, and finally the clients.
		 */
		private void initUI() {
		final Context activity = this;
		SharedPreferences location= getSharedPreferences("login_data", MODE_PRIVATE);
		String  usercode = location.getString("userCode", null);
		String  membercode = location.getString("memberKey", null);
		String  memberId = location.getString("memberID", null);
		String  employeeId = location.getString("employeeID", null);
		String  username = location.getString("userName", null);
		String  default_module = location.getString("defaultModule", null);
		Boolean valid = location.getBoolean("loginValid", true);
			
		SharedPreferences membership_data= getSharedPreferences("membership_data", MODE_PRIVATE);
		String strWebServiceURL = membership_data.getString("member_url", null);
			
			refresh = false;
			actionbar = getSupportActionBar();
			actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
           actionbar.setDisplayHomeAsUpEnabled(true);
        	
			// Stretches the window to fill the screen, because the layout is shown as a
			// popup-style screen.
			getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		    mWebView = (WebView) findViewById(R.id.webView);
		    
		    ImageView iconDetails = (ImageView) findViewById(R.id.iconDetails);
		    iconDetails.setClickable(true);
		    iconDetails.setFocusable(true);
		    WebSettings webSettings = mWebView.getSettings();
		    webSettings.setSavePassword(true);
		    webSettings.setSaveFormData(true);
		    mWebView.getSettings().getJavaScriptEnabled();
		    webSettings.setJavaScriptEnabled(true);
		    mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setJavaScriptEnabled(true);
		    
		    // Starts at 50 percent zoom together with a wide viewport, so desktop-width pages fit
		    // the screen; built-in zoom lets the user enlarge them.
		    mWebView.setInitialScale(50);
		    mWebView.getSettings().setUseWideViewPort(true);
		    mWebView.setScrollBarStyle( WebView.SCROLLBARS_OUTSIDE_OVERLAY );
		    mWebView.setWebChromeClient(new MyWebChromeClient());
		    
		    // Page scripts can reach DemoJavaScriptInterface as window.demo.
		    mWebView.addJavascriptInterface(new DemoJavaScriptInterface(activity), "demo");
		    mWebView.getSettings().setBuiltInZoomControls(true);
		    mWebView.requestFocus(View.FOCUS_DOWN);
			  String srURL = "";
			  String svcTypeCode="";
			  String currentAddress = "";
		      // ACTION_DOWN falls through to ACTION_UP, so either event gives the WebView focus
		      // back if it lost it. Returning false lets the WebView still handle the touch
		      // itself.
		      mWebView.setOnTouchListener(new View.OnTouchListener(){
		             @Override
		             public boolean onTouch(View v, MotionEvent event) {
		                    switch(event.getAction()){
		                          case MotionEvent.ACTION_DOWN:                                 
		                          case MotionEvent.ACTION_UP:                          
		                                 if(!v.hasFocus()){
		                                       v.requestFocus();
		                                 }
		                    }
		                    return false;
		             }   
		      });			  
			    
	        // Read the values passed to this screen
			Bundle extras = getIntent().getExtras();
			// Without extras nothing is loaded, the details icon gets no click listener, and
			// sDashboardMode stays null.
			if (extras != null) {
				sDashboardMode = "" ;
				requestedURL = extras.getString("requested_url");
				String requested_job_cost_urls = extras.getString("requested_job_cost_url");
				sDashboardMode = extras.getString("dashboard_mode");
				svcTypeCode = extras.getString("service_type");
				String addr = extras.getString("currentAddress") ;
				currentAddress = addr;
				asset_id = extras.getString("asset_id");
				asset_code = extras.getString("asset_code");
				asset_desc = extras.getString("asset_desc");
				
				// Opens AssetEditEntry for the asset named in the extras, with request code 1234.
				// When it returns, onActivityResult reloads the page.
				iconDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent assetIntent = new Intent(hwmPopupAssetWebView.this, AssetEditEntry.class);
						Bundle assetDetail = new Bundle();
						assetDetail.putString("module", "ASSET");
						assetDetail.putString("asset_id", asset_id);
						assetDetail.putString("asset_code", asset_code);
						assetDetail.putString("asset_desc", asset_desc);
						assetDetail.putString("caller", "HISTORY");
						assetIntent.putExtras(assetDetail);
						hwmPopupAssetWebView.this.startActivityForResult(assetIntent, 1234);
					}
				});
				jobcode = extras.getString("jobcode");
				module = extras.getString("module");
				srURL =  extras.getString("srURL");
				srURL = srURL + currentAddress;	// parameter added
				srURL = srURL + "&svcTypeCode=" + svcTypeCode;	// parameter added
				// The page loads only when a job cost URL was passed in.
				if (requested_job_cost_urls == null) {
					;
				}else{
					// The parameters are joined with '&', so the passed URL is expected to carry a
					// query already. For example, "x?id=5" becomes "x?id=5&mi=M&ei=E&en=U&ec=C". A
					// preference that is missing is added as the text "null".
					String jobCostUrl = requested_job_cost_urls + "&mi=" + memberId + "&ei=" + employeeId + "&en=" + username + "&ec=" + usercode;
					// Recorded so that shouldOverrideUrlLoading can tell links on this host from
					// links elsewhere.
					trustedHost = Uri.parse(jobCostUrl).getHost();
					mWebView.loadUrl(jobCostUrl);
				}
			}

		    mWebView.setWebViewClient(new HelloWebViewClient());
			// This client replaces the MyWebChromeClient set earlier, because a WebView keeps only
			// its last chrome client. The openFileChooser overloads have no @Override because
			// WebChromeClient's public API does not declare them. Each one stores the callback and
			// opens a chooser under FILECHOOSER_RESULTCODE.
			mWebView.setWebChromeClient(new WebChromeClient() {
		        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		            mUploadMessage = uploadMsg;
		            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		            i.addCategory(Intent.CATEGORY_OPENABLE);
		            i.setType("image/*");
		            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
		        }
	
				public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
					mUploadMessage = uploadMsg;
					Intent i = new Intent(Intent.ACTION_GET_CONTENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					// This two-argument variant ignores acceptType and allows any file type; the
					// other two allow images only.
					i.setType("*/*");
					startActivityForResult(
							Intent.createChooser(i, "File Browser"),
							FILECHOOSER_RESULTCODE);
				}
	
		        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
		            mUploadMessage = uploadMsg;  
		            Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		            i.addCategory(Intent.CATEGORY_OPENABLE);  
		            i.setType("image/*");  
		            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
		        }
		        	        
		    });	        
	  }
		
	  	/**
	  	 * Opens the map on top of this screen without finishing it.
	  	 */
	  	public void initMap() {
			Intent iWll = new Intent(this, hwmMapActivity.class);
			startActivity(iWll);
	  	}
	  	
	  	public void initInspections() {
			SharedPreferences location= getSharedPreferences("login_data", MODE_PRIVATE);
			String  usercode = location.getString("userCode", null);
			String  membercode = location.getString("memberKey", null);
			String  memberId = location.getString("memberID", null);
			String  employeeId = location.getString("employeeID", null);
			String  username = location.getString("userName", null);
			String  default_module = location.getString("defaultModule", null);
			SharedPreferences membership_data= getSharedPreferences("membership_data", MODE_PRIVATE);
			String strWebServiceURL = membership_data.getString("member_url", null);
			String strWebServiceURL_insp = membership_data.getString("member_url_inspections", null);
			String strWebServiceURL_exec = membership_data.getString("member_url_executive", null);
			String strWebServiceURL_websvc = membership_data.getString("member_url_web_services", null);
			
			// Joined with '?', so the inspections base URL plus the resource path must not already
			// contain a query. The user code is sent here as uID only, with no ec.
			String show_insp_url = strWebServiceURL_insp + getString(R.string.inspections_home) + "?mi="+memberId + "&ei=" + employeeId + "&en=" + username + "&uID=" + usercode;
			mWebView.loadUrl(show_insp_url);
	  	}

	    /**
	     * Confirms every script alert at once, so page scripts go on without showing a dialog.
	     */
	    final class MyWebChromeClient extends WebChromeClient {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	            result.confirm();
	            return true;
	        }
	    }
	    /**
	     * The WebView calls these methods on its own background thread rather than the UI thread.
	     * That is why the ones that start activities post their work to mHandler.
	     */
	    final class DemoJavaScriptInterface {
	        Context mContext;
	        /** Instantiate the interface and set the context */
	        DemoJavaScriptInterface(Context c) {
	            mContext = c;
	        }
	        @JavascriptInterface 
	        public void clickOnAndroid() {
	            mHandler.post(new Runnable() {
	                public void run() {
	    				Intent iOrd = new Intent(activity, ActivityAssetSearch.class);
	    				startActivity(iOrd);
	            }
	            });
	        }
	        @JavascriptInterface 
	        public void clickMenuSR() {
	            mHandler.post(new Runnable() {
	                public void run() {
	        		  	final Context activity = hwmPopupAssetWebView.this;
	    				Intent iOrd = new Intent(activity, ActivityAssetSearch.class);
	           			Bundle bundle = new Bundle();
	           			bundle.putString("action", "SR");
	           			iOrd.putExtras(bundle);
	    				startActivity(iOrd);
	            }
	            });
	        }
	        @JavascriptInterface 
	        public void clickMapDashboard() {
	            mHandler.post(new Runnable() {
	                public void run() {
	        		  	final Context activity = hwmPopupAssetWebView.this;
	          			Intent iMap = new Intent(activity, hwmMapActivity.class);
		        			iMap.setFlags(iMap.FLAG_ACTIVITY_CLEAR_TOP);
		           			Bundle bundle = new Bundle();
		           			bundle.putString("action", "DASHBOARD");
		           			bundle.putString("dashboard_mode",sDashboardMode);
		           			iMap.putExtras(bundle);
		    				startActivity(iMap);
		    				finish();
	            }
	            });
	        }
	        
	        @JavascriptInterface 
	        public void clickMenuSO() {
				// Always refuses: it shows the rights message and navigates nowhere.
				alertDialog("Invalid User Rights" ,"You do not have the proper user rights to use this feature.");
	        }
        
	        @Override
	        @JavascriptInterface 
	        public String toString() {
	            return "demo";
	        }
	        
	  	@JavascriptInterface 
    	public void retryConnection() {
	    mHandler.post(new Runnable() {
	            public void run() {
	            	// Not really retry connection, but get a list
	    				Intent iOrd = new Intent(activity, ActivityAssetSearch.class);
	    				startActivity(iOrd);
				}
	           });
	       }
	  	
	  	/* Opens the upload screen for the given record and media path. */
	  	@JavascriptInterface 
	  	public void cameraAndroid(String wosoid, String module, String path, String url) {
	  		final String mwosoid = wosoid;
	  		final String mmodule = module;
	  		final String mpath = path;
	  		final String murl = url;
	  		  		
	  		mHandler.post(new Runnable() {
	  			public void run() {
	  				String mpathUTF8;
		      		try {
		      			// Encodes the path as a form value. For example, "a b/c" becomes
		      			// "a+b%2Fc". UTF-8 support is required on every JVM, so the fallback to an
		      			// empty path does not happen in practice.
		      			mpathUTF8 = URLEncoder.encode(mpath, "utf-8");
		      		} catch(UnsupportedEncodingException e) {
		      			e.printStackTrace();
		      			mpathUTF8 = "";
		      		}
		      			Intent i = new Intent(hwmPopupAssetWebView.this, UploadActivity.class);
			      			Bundle bundle = new Bundle();
			      			bundle.putString("wosoid", mwosoid);
			      			bundle.putString("module", mmodule);
			      			bundle.putString("path", mpathUTF8);
			      			bundle.putString("url", murl);
		      			i.putExtras(bundle);
		      			startActivity(i);
	  			}
	  		});
	  	}
	    }

	/**
	 * Keeps its own progressDialog, which hides the activity's field of the same name. Only this
	 * client shows and dismisses it.
	 */
	private class HelloWebViewClient extends WebViewClient {
	        private ProgressDialog progressDialog = null;
	      @Override
	      public void onPageFinished(WebView view, String url) {
	          super.onPageFinished(view, url);
	          // Dismisses and forgets the dialog once per finished page, so the next start creates
	          // a new one.
	          if (progressDialog != null) {
				  progressDialog.dismiss();
	              progressDialog = null;
	          }
	    	  // Passing true also deletes cached files on disk. Together with LOAD_NO_CACHE, this
	    	  // means every page is fetched fresh.
	    	  view.clearCache(true);
	      }

			@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	             // Any load error replaces the page with the error page bundled in the app's
	             // assets.
	             mWebView.loadUrl("file:///android_asset/NoInternetConnection.htm");
	        }

	      @Override
	      public void onPageStarted(WebView view, String url, Bitmap favicon) {
	          SharedPreferences location= getSharedPreferences("login_data", MODE_PRIVATE);
	  	  		String  membercode = location.getString("memberKey", null);
	  	  		// A missing member key sends the user to login, but the rest of this method still
	  	  		// runs.
	  	  		if (membercode == null) {logoutintent();};
	          super.onPageStarted(view, url, favicon);
	          // The check stops a second dialog from appearing when shouldOverrideUrlLoading has
	          // already shown one for the same navigation.
	          if (progressDialog == null || !progressDialog.isShowing()) {
	        	  progressDialog =  new ProgressDialog(activity);
	        	  progressDialog.setTitle("");
	        	  progressDialog.show();
	          }
	      }
	      @Override
	      public boolean shouldOverrideUrlLoading(WebView view, String url){
	          // links to other sites open outside the app, without the bridge or account parameters
	          if (trustedHost == null || !trustedHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
	              try {
	                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	              } catch (ActivityNotFoundException e) {
	                  e.printStackTrace();
	              }
	              return true;
	          }
	          if (progressDialog == null || !progressDialog.isShowing()) {
	        	  progressDialog =  new ProgressDialog(activity);
	        	  progressDialog.setTitle("");
	        	  progressDialog.show();
	          }
			SharedPreferences location= getSharedPreferences("login_data", MODE_PRIVATE);
			String  usercode = location.getString("userCode", null);
			String  membercode = location.getString("memberKey", null);
			String  memberId = location.getString("memberID", null);
			String  employeeId = location.getString("employeeID", null);
			String  username = location.getString("userName", null);
			Boolean valid = location.getBoolean("loginValid", true);
	  		if (membercode == null) {logoutintent();};
	          String newurl = "";	  		
			  // indexOf greater than 0 means a '?' appears after the first character. For example,
			  // "p.aspx?x=1" gets "&mi=…" and "p.aspx" gets "?mi=…". The user code is sent twice,
			  // as ec and as uID.
			  if(url.indexOf('?')>0){
				  newurl = url + "&mi="+memberId + "&ei=" + employeeId + "&en=" + username + "&ec=" + usercode + "&uID=" + usercode;
			  }else{
				  newurl = url + "?mi="+memberId + "&ei=" + employeeId + "&en=" + username + "&ec=" + usercode + "&uID=" + usercode;		  
			  }
	          view.loadUrl(newurl);
	          
	          // Returns true because the page was loaded by the loadUrl call above, not by the
	          // WebView's own navigation.
	          return true;
	      }
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			}

		}

	  	/**
	  	 * Opens the login screen and finishes this one. Both onPageStarted and
	  	 * shouldOverrideUrlLoading call it when the member key is gone.
	  	 */
	  	public void logoutintent() {
	    		final Context activity = hwmPopupAssetWebView.this;
	    		Intent iWll = new Intent(activity, LoginActivity.class);
	    		iWll.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		iWll.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      		startActivity(iWll);
	      		this.finish();		

	  	}

	    @Override
	    public void onResume() {
	      super.onResume();  // Always call the superclass method first

	    }
	  	
	  	/**
	  	 * The dialog cannot be cancelled from outside; only its "Go Back" button closes it.
	  	 */
	  	public void alertDialog(String alertTitle, String alertMsg){
	  		final Context activity = hwmPopupAssetWebView.this;
	  			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	  			builder.setTitle(alertTitle);
	  			builder.setMessage(alertMsg)
	  			       .setCancelable(false)
	  			       .setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
	  			           public void onClick(DialogInterface dialog, int id) {
	  			                dialog.cancel();
	  			           }
	  			       });
	  			AlertDialog alert = builder.create();
	  			alert.show();
	  	}

	    @Override
	    public void onPause() {
	      super.onPause();  // Always call the superclass method first
	    }

	}
