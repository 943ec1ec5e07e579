/*
 * Robolectric tests of MidiSoundPlayer through the activity lifecycle. Activity setup opens the
 * sound pool; coded strings are then played and the resulting plays are read back from the shadow
 * pool. In the worked example, the value after & gives 0.7 for both samples of 90 and 0.55 for
 * 100. Destroying the activity shuts the player so that later plays are rejected.
 */
package app.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import com.playfoolmusic.Drum.R;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MidiSoundPlayerTest {

    /** Plays run on the player's own thread: waits for the sample's plays to show. */
    private static List<ShadowSoundPool.Playback> playbacks(int resId) throws InterruptedException {
        ShadowSoundPool pool = shadowOf(MidiSoundPlayer.soundPool);
        // Polls up to 200 times at 10 ms, about two seconds, then returns whatever plays were
        // recorded, possibly none.
        for (int i = 0; i < 200 && !pool.wasResourcePlayed(resId); i++) {
            Thread.sleep(10);
        }
        return pool.getResourcePlaybacks(resId);
    }

    @Test
    public void playMidiSoundPlaysTheCodedSamplesAtTheCodedVolume() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        MidiSoundPlayer.playMidiSound("201,229&90");
        MidiSoundPlayer.playMidiSound("205&100");
        // The left channel of one sample and the right channel of the other are each checked
        // against the first call's volume.
        assertEquals(0.7f, playbacks(R.raw.rm).get(0).leftVolume, 0f);
        assertEquals(0.7f, playbacks(R.raw.click1).get(0).rightVolume, 0f);
        assertEquals(0.55f, playbacks(R.raw.rb).get(0).leftVolume, 0f);
        // rm played only once, so the second call did not replay the first call's samples.
        assertEquals(1, playbacks(R.raw.rm).size());
    }

    @Test
    public void closeSoundPoolOnDestroyStopsThePlayer() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        controller.destroy();
        // closeSoundPool, run from onDestroy, shuts the player's executor, so a later play throws
        // instead of being silently dropped.
        assertThrows(RejectedExecutionException.class, () -> MidiSoundPlayer.playMidiSound("201&90"));
    }
}
