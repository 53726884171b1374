/*
 * Tests the two web pop-ups by reaching them through the app's screens, checking the URL each
 * loads and fetching that page from the StandInServer over HTTP. Robolectric's WebView renders
 * nothing, so the page's links and bridge calls are found in the fetched HTML by regular
 * expression. They are then replayed against the shadow's WebViewClient or the `demo` interface.
 * Each started screen is read with StandIn.next, which skips permission requests, and several
 * tests then build that screen to show the intent is enough to start it.
 */
package com.caltelor.assets;

import static com.caltelor.assets.StandIn.mainScreen;
import static com.caltelor.assets.StandIn.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caltelor.assets.assets.AssetEditEntry;
import com.caltelor.assets.assets.AssetLookup;
import com.caltelor.assets.login.LoginActivity;
import com.caltelor.assets.map.hwmMapActivity;
import com.caltelor.assets.standin.StandInServer;
import com.caltelor.assets.upload.UploadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web pop-ups hwmPopupWebView and hwmPopupAssetWebView, their `demo` bridge and the offline page. */
@RunWith(RobolectricTestRunner.class)
public class WebPopupTest {
    /**
     * The local page a pop-up loads after a load error.
     */
    private static final String OFFLINE = "file:///android_asset/NoInternetConnection.htm";
    /**
     * The login parameters appended to every page a pop-up loads.
     */
    private static final String LOGIN = "&mi=96&ei=501&en=John Smith&ec=JSMITH";
    /** The Photos button of a stand-in page. */
    private static final Pattern PHOTOS = Pattern.compile("demo\\.cameraAndroid\\('([^']*)','([^']*)','([^']*)','([^']*)'\\)");
    /**
     * One server per test, started before it and stopped after it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void assetLookupHistoryLoadsThePageWithTheLoginAndTheBridgeOpensScreens() throws Exception {
        hwmPopupWebView popup = lookupHistory(mainScreen());
        ShadowWebView web = shadowOf((WebView) popup.findViewById(R.id.webView));

        String page = web.getLastLoadedUrl();
        // The first page is the asset view of A-1001 with member and employee ids, followed by the
        // login suffix.
        assertEquals(server.url() + "hwmAsset/hwm_asset_view.asp?mbrID=96&empID=501&assetcode=A-1001" + LOGIN, page);
        String html = get(page);
        assertTrue(html, html.contains("Asset history: Raw Water Pump 1"));

        // A work order link of the page is followed with the login parameters.
        Matcher link = Pattern.compile("href=\"([^\"]*hwm_wo_close\\.asp[^\"]*)\"").matcher(html);
        assertTrue(html, link.find());
        // The link comes from an HTML attribute, so &amp; is turned back into & before it is
        // followed.
        String href = link.group(1).replace("&amp;", "&");
        // The client takes over the navigation, returning true, and loads the link itself with the
        // login suffix and uID added.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(popup.findViewById(R.id.webView), href));
        assertEquals(href + LOGIN + "&uID=JSMITH", web.getLastLoadedUrl());
        html = get(web.getLastLoadedUrl());

        // The page's buttons, through the bridge: Photos of the work order, then the menu ones.
        Matcher photos = PHOTOS.matcher(html);
        assertTrue(html, photos.find());
        hwmPopupWebView.DemoJavaScriptInterface demo = (hwmPopupWebView.DemoJavaScriptInterface) web.getJavascriptInterface("demo");
        // The page's photo call for work order 2001 opens UploadActivity with module WO.
        demo.cameraAndroid(photos.group(1), photos.group(2), photos.group(3), photos.group(4));
        Intent upload = next(popup);
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("2001", upload.getStringExtra("wosoid"));
        assertEquals("WO", upload.getStringExtra("module"));
        // Building the activity shows the intent is complete enough to start it.
        Robolectric.buildActivity(UploadActivity.class, upload).setup();
        // Each menu call is followed by next() on the same pop-up, so each check reads the intent
        // that call started.
        demo.clickMenuSR();
        Intent sr = next(popup);
        assertEquals(ActivityAssetSearch.class.getName(), sr.getComponent().getClassName());
        assertEquals("SR", sr.getStringExtra("action"));
        demo.clickMapDashboard();
        Intent map = next(popup);
        assertEquals(hwmMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("DASHBOARD", map.getStringExtra("action"));
        assertEquals("GIS", map.getStringExtra("dashboard_mode"));
        // Opening the map dashboard also finishes the pop-up.
        assertTrue(popup.isFinishing());
        // Location permissions are granted before the map screen is built from its intent.
        shadowOf(popup.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildActivity(hwmMapActivity.class, map).setup();
    }

    @Test
    public void assetHistoryDetailsIconOpensTheAssetWithItsDescriptionAndComingBackReloads() throws Exception {
        hwmPopupAssetWebView popup = assetHistory(mainScreen());
        WebView view = popup.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);

        String page = web.getLastLoadedUrl();
        assertEquals(server.url() + "hwmAsset/hwm_asset_view.asp?mbrID=96&empID=501&assetcode=A-1001" + LOGIN, page);
        String html = get(page);
        assertTrue(html, html.contains("Asset history: Raw Water Pump 1"));
        // The asset pop-up's client rewrites links the same way, adding the login suffix and uID.
        web.getWebViewClient().shouldOverrideUrlLoading(view, server.url() + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=2001");
        assertEquals(server.url() + "hwmCMMS/hwm_wo_close.asp?mode=edit&wo=2001" + LOGIN + "&uID=JSMITH", web.getLastLoadedUrl());

        // The details icon opens AssetEditEntry with the asset's id, code and description, and
        // HISTORY as the caller.
        popup.findViewById(R.id.iconDetails).performClick();
        Intent details = next(popup);
        assertEquals(AssetEditEntry.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", details.getStringExtra("asset_id"));
        assertEquals("A-1001", details.getStringExtra("asset_code"));
        assertEquals("Raw Water Pump 1", details.getStringExtra("asset_desc"));
        assertEquals("HISTORY", details.getStringExtra("caller"));
        Robolectric.buildActivity(AssetEditEntry.class, details).setup();
        // Coming back, even with RESULT_CANCELED, reloads the page exactly once.
        shadowOf(popup).receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals(1, web.getReloadInvocations());

        Matcher photos = PHOTOS.matcher(html);
        assertTrue(html, photos.find());
        ((hwmPopupAssetWebView.DemoJavaScriptInterface) web.getJavascriptInterface("demo"))
                .cameraAndroid(photos.group(1), photos.group(2), photos.group(3), photos.group(4));
        Intent upload = next(popup);
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // For an asset the photos go under its id with module hpm_asset, while a work order used
        // its number and module WO.
        assertEquals("1001", upload.getStringExtra("wosoid"));
        assertEquals("hpm_asset", upload.getStringExtra("module"));
    }

    @Test
    public void offlineShowsTheLocalPageWhoseRetryOpensTheSearchAndALostSessionOpensTheLogin() throws Exception {
        String page;
        // The offline page is read from the app's assets to check that its Retry button calls the
        // bridge.
        try (InputStream in = StandIn.app().getAssets().open("NoInternetConnection.htm")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("onclick=\"demo.retryConnection()\""));
        Activity search = mainScreen();
        // Both pop-ups get the same checks, each opened from the same search screen.
        for (Activity popup : new Activity[] {lookupHistory(search), assetHistory(search)}) {
            WebView view = popup.findViewById(R.id.webView);
            ShadowWebView web = shadowOf(view);
            // A connect error makes the client load the local offline page.
            web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", web.getLastLoadedUrl());
            assertEquals(OFFLINE, web.getLastLoadedUrl());
            Object demo = web.getJavascriptInterface("demo");
            // The two bridges are different classes, so retryConnection is called by reflection.
            demo.getClass().getMethod("retryConnection").invoke(demo);
            assertEquals(ActivityAssetSearch.class.getName(), next(popup).getComponent().getClassName());

            // Logged out meanwhile (memberKey gone): the next page start opens the login.
            StandIn.app().getSharedPreferences("login_data", 0).edit().remove("memberKey").commit();
            // onPageStarted is where the client notices the missing memberKey: it opens
            // LoginActivity and finishes the pop-up.
            web.getWebViewClient().onPageStarted(view, OFFLINE, null);
            assertEquals(LoginActivity.class.getName(), next(popup).getComponent().getClassName());
            assertTrue(popup.isFinishing());
        }
    }

    @Test
    public void backReturns1234InGisModeAndOpensTheSearchFromAChildInspection() throws Exception {
        Activity search = mainScreen();
        hwmPopupWebView history = lookupHistory(search);
        // Back in the lookup's history pop-up finishes it with result 1234 and starts no screen.
        history.onBackPressed();
        assertEquals(1234, shadowOf(history).getResultCode());
        assertTrue(history.isFinishing());
        assertNull(next(history));

        // View Child opens ChildAssets_a for A-1001, whose rows load in the background.
        assetActions(search).findViewById(R.id.btnViewChild).performClick();
        Activity children = Robolectric.buildActivity(ChildAssets_a.class, next(search)).setup().get();
        ListView rows = children.findViewById(android.R.id.list);
        StandIn.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Inspection in the child's action dialog opens an hwmPopupWebView on the inspection page.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnInspection).performClick();
        hwmPopupWebView inspection = Robolectric.buildActivity(hwmPopupWebView.class, next(children)).setup().get();
        String url = shadowOf((WebView) inspection.findViewById(R.id.webView)).getLastLoadedUrl();
        // This page names the child A-1003 and gets the login suffix but no uID.
        assertEquals(server.url() + "hwmCMMS/asset_inspection.asp?assetcode=A-1003" + LOGIN, url);
        assertTrue(get(url).contains("Asset inspection: Pump 1 Motor"));
        // Back from the inspection pop-up opens the search screen instead.
        inspection.onBackPressed();
        assertEquals(ActivityAssetSearch.class.getName(), next(inspection).getComponent().getClassName());
        assertTrue(inspection.isFinishing());
    }

    /** ActivityAssetSearch -> add screen -> asset lookup of barcode BC1001 -> History. */
    private static hwmPopupWebView lookupHistory(Activity search) throws Exception {
        // Each step's intent is read off the previous screen with next(), and the next screen is
        // built from it.
        search.findViewById(R.id.iconAddButton).performClick();
        Activity add = Robolectric.buildActivity(AddActivity.class, next(search)).setup().get();
        add.findViewById(R.id.btn_edit_asset).performClick();
        Activity lookup = Robolectric.buildActivity(AssetLookup.class, next(add)).setup().get();
        ((EditText) lookup.findViewById(R.id.txtBarCode)).setText("BC1001");
        lookup.findViewById(R.id.btnGo).performClick();
        // The barcode lookup answers in the background, and its description filling in marks the
        // end.
        StandIn.await(() -> ((TextView) lookup.findViewById(R.id.txtAssetDesc)).getText().toString().contains("Raw Water Pump 1"));
        lookup.findViewById(R.id.btnHistory).performClick();
        return Robolectric.buildActivity(hwmPopupWebView.class, next(lookup)).setup().get();
    }

    /** ActivityAssetSearch, search "Raw Water Pump 1" -> its row -> History. */
    private static hwmPopupAssetWebView assetHistory(Activity search) throws Exception {
        assetActions(search).findViewById(R.id.btnHistory).performClick();
        return Robolectric.buildActivity(hwmPopupAssetWebView.class, next(search)).setup().get();
    }

    /** The action dialog of the asset "Raw Water Pump 1" (A-1001) found by the search screen. */
    private static AlertDialog assetActions(Activity search) throws Exception {
        ((EditText) search.findViewById(R.id.inputSearch)).setText("Raw Water Pump 1");
        ListView list = search.findViewById(android.R.id.list);
        // The description matches one asset, so the wait ends at a single row.
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the WebView would fetch for the URL (spaces as the WebView sends them). */
    private static String get(String url) throws Exception {
        // Spaces in the login suffix are sent as %20, as the WebView would send them; the URL is
        // the assertion message if the status is not 200.
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
