/*
 * Caches process-wide values in static fields: getRandom keeps one number string until setRandom
 * clears it, and getUserId reads the "uid" preference once unless setUserId overrides it.
 */
package com.ixmerex.clip;

import android.content.Context;

public class Util {

    private static String random;
    private static String userId;

    public static void setRandom() {
        random = null;
    }

    public static String getRandom() {
        if (random == null) {
            // Ranges from 0 to 100000 inclusive, since rounding a value just under 100000 reaches
            // it.
            random = Long.toString(Math.round(Math.random() * 100000));
        }
        return random;
    }

    public static void setUserId(String uid) {
        userId = uid;
    }

    public static String getUserId(Context context) {
        if (userId == null) {
            userId = context.getSharedPreferences("Clip", Context.MODE_PRIVATE).getString("uid", "");
        }
        return userId;
    }

    public static boolean isNull(String v) {
        // Also treats the words null and undefined, in any case and with surrounding whitespace,
        // as empty.
        return v == null || v.trim().equals("") || v.trim().equalsIgnoreCase("null") || v.trim().equalsIgnoreCase("undefined");
    }
}
