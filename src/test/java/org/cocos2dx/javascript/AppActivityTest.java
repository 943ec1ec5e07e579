/*
 * Starts AppActivity under Robolectric and checks three things: it is held as the current
 * activity, its splash image view is attached, and MidiSoundPlayer's sound pool becomes ready once
 * its last sample reports loaded.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.midi.MidiSoundPlayer;

import com.playfoolmusic.Drum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startHoldsTheActivityAndOpensTheSoundPool() {
        MidiSoundPlayer.soundPoolReady = false; // static, never reset by the app
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertSame(activity, AppActivity.getAppActivity());
        assertTrue(AppActivity.sSplashBgImageView.isAttachedToWindow());
        // Throws unless the last of the 44 samples was loaded from its raw resource.
        shadowOf(MidiSoundPlayer.soundPool).notifyResourceLoaded(R.raw.mande, true);
        // The ready flag is checked only after the main looper has run what the load notice
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MidiSoundPlayer.soundPoolReady);
    }
}
