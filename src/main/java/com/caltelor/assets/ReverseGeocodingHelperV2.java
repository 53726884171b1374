/*
 * Turns a latitude and longitude into address fields by querying the Google Geocoding
 * reverse-lookup endpoint. getGeocodingResult builds the URL through RestClient.absolute and
 * fetches it with getUrlContent. It then checks the status and uses findComponent to read the
 * first result's formatted address and components into a ReverseGeocodingResult. All work is
 * synchronous and blocking, so callers must be off the UI thread. Failures are logged rather than
 * thrown, and they leave the result partly or wholly empty.
 */
package com.caltelor.assets;

import android.content.Context;
import android.util.Log;

import com.caltelor.assets.util.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for calling the Google Geocoding API for reverse
 * geocoding.
 */
public class ReverseGeocodingHelperV2 {
    private static final String TAG = "HiperWeb";
    /**
     * Shared read buffer for every download. getUrlContent is synchronized so that only one call
     * uses it at a time.
     */
    private static byte[] sBuffer = new byte[512];

    /**
     * Makes a request to the Google Maps Geocoding API and parses the returned
     * JSON for the formatted address and its address components. This is done
     * synchronously; failures are logged and the result is returned as far as
     * it was filled.
     */
    public static ReverseGeocodingResult getGeocodingResult(Context context, double latitude,
                                                            double longitude) {
        ReverseGeocodingResult geocoding = new ReverseGeocodingResult();
        // Coordinates are written with Double.toString; for example, 40.5 and -3.25 give
        // latlng=40.5,-3.25.
        String url = RestClient.absolute(context, "https://maps.googleapis.com/maps/api/geocode/json?latlng="
                + Double.toString(latitude)
                + ","
                + Double.toString(longitude) + "&sensor=true");

        try {
            String json = getUrlContent(url);
            JSONObject results = new JSONObject(json);

            String status = results.getString("status");

            // Any status other than OK, compared ignoring case, is thrown here and caught below,
            // which returns an empty result.
            if (!status.equalsIgnoreCase("OK"))
                throw new Exception("Geocoding JSON result status is not OK.");

            JSONArray addrResults = results.getJSONArray("results");

            // Only the first result is used. An empty results array throws JSONException here, and
            // it is caught below.
            geocoding.setAddress(addrResults.getJSONObject(0).getString(
                    "formatted_address"));

            JSONArray addressComponents = addrResults.getJSONObject(0)
                    .getJSONArray("address_components");
            // Components are matched by their types. A part that is not present is left null.
            String streetNo = findComponent(addressComponents, "street_number", "long_name");
            String streetName = findComponent(addressComponents, "route", "long_name");
            String currentCityShort = findComponent(addressComponents, "locality", "short_name");
            String currentCity = findComponent(addressComponents, "locality", "long_name");
            String currentCounty = findComponent(addressComponents, "administrative_area_level_2", "long_name");
            String currentState = findComponent(addressComponents, "administrative_area_level_1", "long_name");
            String currentCountry = findComponent(addressComponents, "country", "short_name");
            String currentZipCode = findComponent(addressComponents, "postal_code", "long_name");

            // The setters run only after all lookups, so a lookup that throws leaves the address
            // set and every component null.
            geocoding.setStreetNo(streetNo);
            geocoding.setStreetName(streetName);
            geocoding.setCurrentCityShort(currentCityShort);
            geocoding.setCurrentCity(currentCity);
            geocoding.setCurrentCounty(currentCounty);
            geocoding.setState(currentState);
            geocoding.setCountry(currentCountry);
            geocoding.setPostalCode(currentZipCode);

        } catch (Exception e) {
            Log.e(TAG, "Error in geocoding", e);
        }

        return geocoding;
    }

    /**
     * Returns the given key of the first component, in array order, whose types list contains the
     * type. Components without a types array are skipped, and null is returned when none matches.
     * For example, a component with types ["locality","political"] matches locality at index 0.
     * Throws JSONException if the matched component lacks the key.
     */
    private static String findComponent(JSONArray components, String type, String key)
            throws JSONException {
        for (int i = 0; i < components.length(); i++) {
            JSONObject comp = components.getJSONObject(i);
            JSONArray types = comp.optJSONArray("types");
            if (types == null) continue;
            for (int j = 0; j < types.length(); j++) {
                if (type.equals(types.optString(j))) return comp.getString(key);
            }
        }
        return null;
    }

    /**
     * Simple exception class to capture API exceptions.
     */
    public static class ApiException extends Exception {
        public ApiException(String detail) {
            super(detail);
        }

        public ApiException(String detail, Throwable t) {
            super(detail, t);
        }
    }

    /**
     * Simple exception class to capture Parse exceptions.
     */
    public static class ParseException extends Exception {
        public ParseException(String detail, Throwable t) {
            super(detail, t);
        }
    }

    private static final int HTTP_STATUS_OK = 200;

    /**
     * Returns the synchronous results of loading the specified URL. This method
     * expects that it is being called on a non-UI thread and will throw a
     * generic ApiException in case of failure.
     */
    protected static synchronized String getUrlContent(String url)
            throws ApiException {

        HttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Any status other than 200 becomes an ApiException that carries the status line.
            if (statusCode != HTTP_STATUS_OK) {
                throw new ApiException("Invalid response from server: "
                        + getResponse.getStatusLine().toString());
            }

            HttpEntity getResponseEntity = getResponse.getEntity();
            InputStream content = getResponseEntity.getContent();
            ByteArrayOutputStream content2 = new ByteArrayOutputStream();

            // The body is copied into memory in chunks of up to 512 bytes.
            int read;
            while ((read = content.read(sBuffer)) != -1) {
                content2.write(sBuffer, 0, read);
            }

            // Decoded with the platform default charset.
            String jsonFile = new String(content2.toByteArray());
            return jsonFile;
        } catch (IOException e) {
            // Only I/O failures are wrapped here; the ApiException for a bad status passes
            // straight out.
            throw new ApiException("Problem communicating with API", e);
        }
    }

    public static void prepareUserAgent(String userAgent) {
    }
}
