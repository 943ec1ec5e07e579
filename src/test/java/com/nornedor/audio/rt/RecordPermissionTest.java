/*
 * Drives initAudioRT through the native bridge before RECORD_AUDIO is granted, then checks the
 * permission request it raises. It checks that a denial leaves no CORE handlers, and that a later
 * grant registers components and lets a recording reach the script. It uses RecordingTestBase's
 * scripted microphone and record helper, so the listener is set and the script chosen before
 * record is called.
 */
package com.nornedor.audio.rt;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.nornedor.audio.rt.component.core.CComponentManager;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.natives.NativeJavaClass;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * A new install: RECORD_AUDIO is not granted when the script first calls initAudioRT.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordPermissionTest extends RecordingTestBase {
    @Test
    public void initAudioRtAsksForRecordAudioAndTheGrantCompletesIt() {
        NativeJavaClass.InfoFromTs("initAudioRT", modelDir + "/", modelDir);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);
        // Nothing is registered yet, and the recorder calls only log.
        NativeJavaClass.InfoFromTs("startRecord", "99", null);
        NativeJavaClass.InfoFromTs("stopRecord", null, null);
        // With both permissions denied, getMessageHandlers returning null shows that no CORE
        // handler list exists at all.
        activity.onRequestPermissionsResult(12, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(CComponentManager.getMessageHandlers(CMessage.MessageType.CORE));

        // The shadow application gets RECORD_AUDIO before the callback replays the result, so any
        // permission check made while handling it sees the grant.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(12, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(3, CComponentManager.getMessageHandlers(CMessage.MessageType.CORE).size());
        AudioRtConnManager.getInstance().setAudioRtListener(listener);
        // Only chunk 4 gives HIT samples and every other chunk is silence, so one stroke is
        // expected from the ten-chunk session.
        script = c -> c == 4 ? HIT : 0;
        File wav = record(10, () -> {});
        assertEquals(1, strokes());
        // A 44-byte WAV header plus two bytes per 16-bit sample in fed.
        assertEquals(44 + 2 * fed.size(), wav.length());
    }
}
