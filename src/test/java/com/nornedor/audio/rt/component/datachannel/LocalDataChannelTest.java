/*
 * Starts AppActivity with RECORD_AUDIO granted, calls initAudioRT with the files directory as both
 * paths, and polls the AudioRtConnManager log for a successful login line.
 */
package com.nornedor.audio.rt.component.datachannel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nornedor.audio.rt.natives.NativeJavaClass;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The local channel the app logs in on through initAudioRT. */
@RunWith(RobolectricTestRunner.class)
public class LocalDataChannelTest {

    @Test
    public void appLoginOverLocalChannelAnswersTrue() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Granted before initAudioRT, so it takes the path where the permission is already held
        // rather than asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String dir = activity.getFilesDir().getPath();
        NativeJavaClass.InfoFromTs("initAudioRT", dir, dir);
        // Up to 100 checks 50 ms apart, about five seconds, before the assertion.
        for (int i = 0; i < 100 && !loggedIn(); i++) Thread.sleep(50);
        assertTrue(loggedIn());
    }

    private static boolean loggedIn() {
        return ShadowLog.getLogsForTag("AudioRtConnManager").stream().anyMatch(item -> item.msg.equals("login: true"));
    }
}
