/*
 * Sends form-encoded POST requests whose values are signed with an HMAC-MD5 hex digest, and
 * reports connectivity state. Callers build each parameter with addParameter as a two-element
 * key/value JSONArray, collect these into an outer JSONArray and pass it to get. get reuses one
 * lazily created OkHttpClient held in a static field and returns the response body, or "0" on any
 * failure.
 */
package com.ixmerex.clip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

public class Network {

    /**
     * Shared by every call to get; built on first use with no response cache and never reset.
     */
    private static OkHttpClient okHttpClient = null;

    /**
     * get relies on this layout: index 0 is the form field name and index 1 its value.
     */
    public static JSONArray addParameter(String key, String val) throws Exception {
        return new JSONArray().put(0, key).put(1, val);
    }

    public static boolean isOnline(Context context) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null NetworkInfo means there is no active network; any exception also leaves the
            // result false.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting()) {
                status = true;
            }
        } catch (Exception e) {
        }
        return status;
    }

    public static boolean isOnlineAndWifi(Context context) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Like isOnline, but true only when the active network is Wi-Fi, so a mobile data
            // connection gives false.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting() && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                status = true;
            }
        } catch (Exception e) {
        }
        return status;
    }

    public static OkHttpClient getOkHttpClient(Context context) throws Exception {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().cache(null).build();
        }
        return okHttpClient;
    }

    public static String get(Context context, String url, JSONArray values) {
        String result;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            OkHttpClient client = getOkHttpClient(context);
            FormBody.Builder postValues = new FormBody.Builder();
            // All values are joined with '^' and signed into the "ha" field
            String allValues = "";
            for (int i = 0; i < values.length(); i++) {
                postValues.add(values.getJSONArray(i).getString(0), values.getJSONArray(i).getString(1));
                // For values [["a","1"],["b","2"]] this builds "1^2"; only the values are signed,
                // in array order, and the keys are not.
                allValues += (values.getJSONArray(i).getString(1) + (i < values.length() - 1 ? "^" : ""));
            }
            // The signature field goes after the caller's fields, so it is the last form field
            // sent.
            postValues.add("ha", getHmacMD5(context, allValues));
            Request request = new Request.Builder().url(url).post(postValues.build()).build();
            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and yields "0", the same as a thrown exception,
            // so callers cannot tell a failure from a body that is literally "0".
            if (!response.isSuccessful()) {
                response.close();
                result = "0";
            } else {
                // string() reads the whole body into memory and closes it.
                result = response.body().string();
            }
        } catch (Exception e) {
            result = "0";
        }
        return result;
    }

    private static String getHmacMD5(Context context, String preData) throws Exception {
        String key = "com.ixmerex.clip";
        if (Util.isNull(key)) {
            return "";
        }
        byte[] keyBytes = key.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacMD5");
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(signingKey);
        // Both the key and preData are encoded with the platform default charset through
        // getBytes().
        byte[] rawHmac = mac.doFinal(preData.getBytes());

        StringBuffer retString = new StringBuffer(rawHmac.length * 2);
        for (int i = 0; i < rawHmac.length; ++i) {
            // Pads bytes below 16 with a leading zero so each byte gives exactly two hex digits,
            // e.g. 0x0a becomes "0a"; the 16-byte MD5 MAC thus yields 32 characters.
            if ((rawHmac[i] & 0xFF) < 0x10) {
                retString.append("0");
            }
            retString.append(Long.toString(rawHmac[i] & 0xff, 16));
        }
        return retString.toString();
    }

}
