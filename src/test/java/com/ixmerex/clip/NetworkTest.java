/*
 * Checks Network and Util. A request built through Network.get is answered, a raw form with a
 * wrong "ha" gets 403, and an unreachable host yields "0". The online and Wi-Fi checks follow the
 * active network set on Robolectric's connectivity shadow. The user id falls back to the "Clip"
 * preferences.
 */
package com.ixmerex.clip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private static final String AJAX = "https://www.clipfeed.example/android/clip/ajax.jsp";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlySignedRequestsAreAnsweredAndFailuresGiveZero() throws Exception {
        JSONArray parameters = new JSONArray();
        // The server signs the values joined in the order they are sent, so the order built here
        // is the order it checks.
        parameters.put(parameters.length(), Network.addParameter("on", "1"));
        parameters.put(parameters.length(), Network.addParameter("uid", "network"));
        parameters.put(parameters.length(), Network.addParameter("pd", "2026-12-07 12:00:00"));
        parameters.put(parameters.length(), Network.addParameter("vi", "0"));
        // This id has no views, so the first answer is the newest unviewed clip older than the
        // cursor.
        assertEquals("c7", new JSONArray(Network.get(context, AJAX, parameters)).getJSONObject(0).getString("pc"));

        // The "ha" value here is not the HMAC-MD5 of the joined values, so the server refuses the
        // form.
        FormBody unsigned = new FormBody.Builder().add("on", "1").add("uid", "network").add("pd", "0").add("vi", "0").add("ha", "0").build();
        // The server sends 403 with no body on a failed signature check.
        assertEquals(403, Network.getOkHttpClient(context).newCall(new Request.Builder().url(AJAX).post(unsigned).build()).execute().code());
        // Any failure inside Network.get comes back as "0", the same string the server returns
        // when no clip is left.
        assertEquals("0", Network.get(context, "https://unreachable.example/android/clip/ajax.jsp", parameters));
    }

    @Test
    public void onlineStateFollowsTheActiveNetwork() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A connected mobile network counts as online but not as Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Network.isOnline(context));
        assertFalse(Network.isOnlineAndWifi(context));
        // A connected Wi-Fi network passes the Wi-Fi check.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Network.isOnlineAndWifi(context));
        // With no active network, both checks report offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Network.isOnline(context));
        assertFalse(Network.isOnlineAndWifi(context));
    }

    @Test
    public void userIdIsReadFromTheClipPreferences() {
        // commit() writes synchronously, so the read below sees the entry.
        context.getSharedPreferences("Clip", Context.MODE_PRIVATE).edit().putString("uid", "u7").commit();
        // With the set id cleared, getUserId falls back to the "uid" entry in the "Clip"
        // preferences.
        Util.setUserId(null);
        assertEquals("u7", Util.getUserId(context));
    }
}
