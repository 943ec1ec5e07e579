/*
 * Returns the platform ANDROID_ID when it is set and non-empty; otherwise it falls back to a
 * random UUID, written once to private preferences so that every later call gives the same id.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.NativeInfoHandler;

import java.util.UUID;

public class DeviceIdUtil {

    /**
     * The device's ANDROID_ID; without one, a UUID generated once and kept in the app's
     * preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(NativeInfoHandler.kTagDeviceIdKey, Context.MODE_PRIVATE);
        id = prefs.getString(NativeInfoHandler.kTagDeviceIdKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the id, so a second call right away reads it back.
            prefs.edit().putString(NativeInfoHandler.kTagDeviceIdKey, id).apply();
        }
        return id;
    }
}
