/*
 * Plays percussion, click and man samples through one shared Android SoundPool, driven by text
 * messages that carry numeric sample codes and a volume flag. openSoundPool must run first: it
 * builds the pool, loads every raw sample, keeps the returned sample IDs in static fields and
 * starts a single worker thread. playMidiSound parses a message, picks a volume and queues a task
 * on that thread, which turns each code into a sample ID through getPlayId and plays it.
 * closeSoundPool unloads the samples, stops the worker and releases the pool. All state is static,
 * so the class acts as one process-wide player.
 */
package app.midi;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.playfoolmusic.Drum.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All members are static, so there is one pool and one worker per process; a second openSoundPool
 * call replaces both references without releasing the earlier pool or executor.
 */
public class MidiSoundPlayer {
    public static SoundPool soundPool ;
    public static Activity curActivity;
    /**
     * Set to true by the load-complete listener when a sample reports status 0; playMidiSound does
     * not check it and plays regardless of its value.
     */
    public static boolean soundPoolReady;

    //타악기 샘플용 리소스변수들

    static int rightBigMSoundId;  //리소스
    /**
     * Each field holds the sample ID that SoundPool.load returned for one raw resource, and stays
     * zero until openSoundPool runs; getPlayId maps codes 201 to 228 onto this block, four per
     * letter group in the order right big, left big, right, left.
     */
    static int leftBigMSoundId;
    static int rightMSoundId;
    static int leftMSoundId;
    static int rightBigBSoundId;
    static int leftBigBSoundId;
    static int rightBSoundId;
    static int leftBSoundId;
    static int rightBigTSoundId;
    static int leftBigTSoundId;
    static int rightTSoundId;
    static int leftTSoundId;
    static int rightBigXSoundId;
    static int leftBigXSoundId;
    static int rightXSoundId;
    static int leftXSoundId;
    static int rightBigSSoundId;
    static int leftBigSSoundId;
    static int rightSSoundId;
    static int leftSSoundId;
    static int rightBigLSoundId;
    static int leftBigLSoundId;
    static int rightLSoundId;
    static int leftLSoundId;
    static int rightBigZSoundId;
    static int leftBigZSoundId;
    static int rightZSoundId;
    static int leftZSoundId;
    /**
     * Code 229 maps to the first click sample and 230 to the second, and codes 231 to 244 map to
     * the man fields below in declaration order.
     */
    static int click1Sound;
    static int click2Sound;
    /**
     * Shared value written by getPlayId on the worker thread; it keeps its value between calls, so
     * an unknown code yields whatever ID was found last.
     */
    static int playId;
    static int man1Id;
    static int man2Id;
    static int man3Id;
    static int man4Id;
    static int manleftId;
    static int manrightId;
    static int manBSoundId;
    static int manTSoundId;
    static int manSSoundId;
    static int manXSoundId;
    static int manMSoundId;
    static int manZSoundId;
    static int manciId;
    static int mandeId;

    // 재생 작업용 단일 스레드
    private static ExecutorService executorService;


    /**
     * Builds the pool with room for 20 simultaneous streams, starts loading all 44 samples and
     * creates the playback executor; the Context must be able to resolve the app's raw resources.
     */
    public static void openSoundPool(Context context)
    {
        // SoundPool 객체 생성

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the builder path is used so the stream can be tagged with
            // AudioAttributes as music media.
            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            poolBuilder.setMaxStreams(20);

            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA);
            // Maps the pool onto the same STREAM_MUSIC stream that the pre-21 constructor below
            // uses.
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            poolBuilder.setAudioAttributes(attrBuilder.build());

            soundPool = poolBuilder.build();
        }
        else {
            // Before API 21 the constructor takes the maximum stream count, the stream type and a
            // sample-rate-converter quality of 0.
            soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        }


        //리소스 -> 재생id로 변환.
        rightBigMSoundId = soundPool.load(context, R.raw.rm, 1);
        // Each load call returns a sample ID at once while decoding continues in the background,
        // so a play issued before that sample has finished loading produces no sound.
        leftBigMSoundId = soundPool.load(context, R.raw.lm, 1);
        rightMSoundId = soundPool.load(context, R.raw.r_m, 1);
        leftMSoundId = soundPool.load(context, R.raw.l_m, 1);
        rightBigBSoundId = soundPool.load(context, R.raw.rb, 1);
        leftBigBSoundId = soundPool.load(context, R.raw.lb, 1);
        rightBSoundId = soundPool.load(context, R.raw.r_b, 1);
        leftBSoundId = soundPool.load(context, R.raw.l_b, 1);
        rightBigTSoundId = soundPool.load(context, R.raw.rt, 1);
        leftBigTSoundId = soundPool.load(context, R.raw.lt, 1);
        rightTSoundId = soundPool.load(context, R.raw.r_t, 1);
        leftTSoundId = soundPool.load(context, R.raw.l_t, 1);
        rightBigXSoundId = soundPool.load(context, R.raw.rx, 1);
        leftBigXSoundId = soundPool.load(context, R.raw.lx, 1);
        rightXSoundId = soundPool.load(context, R.raw.r_x, 1);
        leftXSoundId = soundPool.load(context, R.raw.l_x, 1);
        rightBigSSoundId = soundPool.load(context, R.raw.rs, 1);
        leftBigSSoundId = soundPool.load(context, R.raw.ls, 1);
        rightSSoundId = soundPool.load(context, R.raw.r_s, 1);
        leftSSoundId = soundPool.load(context, R.raw.l_s, 1);
        rightBigLSoundId = soundPool.load(context, R.raw.rl, 1);
        leftBigLSoundId = soundPool.load(context, R.raw.ll, 1);
        rightLSoundId = soundPool.load(context, R.raw.r_l, 1);
        leftLSoundId = soundPool.load(context, R.raw.l_l, 1);
        rightBigZSoundId = soundPool.load(context, R.raw.rz, 1);
        leftBigZSoundId = soundPool.load(context, R.raw.lz, 1);
        rightZSoundId = soundPool.load(context, R.raw.r_z, 1);
        leftZSoundId = soundPool.load(context, R.raw.l_z, 1);
        click1Sound = soundPool.load(context, R.raw.click1, 1);
        click2Sound = soundPool.load(context, R.raw.click2, 1);
        man1Id = soundPool.load(context, R.raw.man1, 1);
        man2Id = soundPool.load(context, R.raw.man2, 1);
        man3Id = soundPool.load(context, R.raw.man3, 1);
        man4Id = soundPool.load(context, R.raw.man4, 1);
        manleftId = soundPool.load(context, R.raw.manleft, 1);
        manrightId = soundPool.load(context, R.raw.manright, 1);
        manBSoundId = soundPool.load(context, R.raw.man_b, 1);
        manTSoundId = soundPool.load(context, R.raw.man_t, 1);
        manSSoundId = soundPool.load(context, R.raw.man_s, 1);
        manXSoundId = soundPool.load(context, R.raw.man_x, 1);
        manMSoundId = soundPool.load(context, R.raw.man_m, 1);
        manZSoundId = soundPool.load(context, R.raw.man_z, 1);
        manciId = soundPool.load(context, R.raw.manci, 1);
        mandeId = soundPool.load(context, R.raw.mande, 1);

        //완료. 리스너 설정.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 means success; any single successful load sets the flag, so it does not
                // show that all 44 samples are ready.
                if (status == 0) {
                    soundPoolReady = true;
                }
            }
        });

        // A single-thread executor runs play tasks one at a time, in submission order, off the
        // calling thread.
        executorService = Executors.newSingleThreadExecutor();

    }

    /**
     * Expects "codes&flag", where codes is a comma-separated list of numeric sample codes and flag
     * is an integer; "201,229&90" plays the samples for 201 and then 229 at volume 0.7. A message
     * with no '&' throws ArrayIndexOutOfBoundsException, and a non-numeric flag throws
     * NumberFormatException, both on the caller's thread.
     */
    public static void playMidiSound(String midiData) {
        Log.w("MidiSoundPlayer","playMidSound : "+midiData);

        String[] midiSplits = midiData.split("&");

        float volume = 0.7f;
        // Only a flag of exactly 90 gives 0.7; any other value, for example 64, gives 0.55.
        if (Integer.parseInt(midiSplits[1]) == 90) {
            volume = 0.7f;
        }
        else {
            volume = 0.55f;
        }
        String[] codes = midiSplits[0].split(",");
        // The task captures this copy because volume is reassigned above, and an anonymous class
        // may only capture effectively final locals.
        float finalVolume = volume;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // split drops trailing empty pieces, so codes is empty only when the first part
                // holds nothing but commas, such as ",,"; the else branch then looks up that whole
                // part, which matches no case.
                if (codes.length > 0) {
                    for (int i = 0; i < codes.length; i++) {
                        playId = getPlayId(codes[i]);
                        // Uses the same volume on left and right, priority 1, loop 0 (play once)
                        // and rate 1 (normal speed); codes from one message are started back to
                        // back, so they sound together.
                        soundPool.play(playId, finalVolume, finalVolume, 1, 0, 1);
                    }
                }
                else {
                    playId = getPlayId(midiSplits[0]);
                    soundPool.play(playId, finalVolume, finalVolume, 1, 0, 1);
                }
            }
        });
    }

    /**
     * Translates a three-digit code string into a loaded sample ID. For example, "213" is 12 past
     * 201, which is the first slot of the fourth group of four, so it returns rightBigXSoundId.
     */
    private static int getPlayId(String midi) {
        switch (midi) {
            case "201":
                playId = rightBigMSoundId;
                break;
            case "202":
                playId = leftBigMSoundId;
                break;
            case "203":
                playId = rightMSoundId;
                break;
            case "204":
                playId = leftMSoundId;
                break;
            case "205":
                playId = rightBigBSoundId;
                break;
            case "206":
                playId = leftBigBSoundId;
                break;
            case "207":
                playId = rightBSoundId;
                break;
            case "208":
                playId = leftBSoundId;
                break;
            case "209":
                playId = rightBigTSoundId;
                break;
            case "210":
                playId = leftBigTSoundId;
                break;
            case "211":
                playId = rightTSoundId;
                break;
            case "212":
                playId = leftTSoundId;
                break;
            case "213":
                playId = rightBigXSoundId;
                break;
            case "214":
                playId = leftBigXSoundId;
                break;
            case "215":
                playId = rightXSoundId;
                break;
            case "216":
                playId = leftXSoundId;
                break;
            case "217":
                playId = rightBigSSoundId;
                break;
            case "218":
                playId = leftBigSSoundId;
                break;
            case "219":
                playId = rightSSoundId;
                break;
            case "220":
                playId = leftSSoundId;
                break;
            case "221":
                playId = rightBigLSoundId;
                break;
            case "222":
                playId = leftBigLSoundId;
                break;
            case "223":
                playId = rightLSoundId;
                break;
            case "224":
                playId = leftLSoundId;
                break;
            case "225":
                playId = rightBigZSoundId;
                break;
            case "226":
                playId = leftBigZSoundId;
                break;
            case "227":
                playId = rightZSoundId;
                break;
            case "228":
                playId = leftZSoundId;
                break;
            case "229":
                playId = click1Sound;
                break;
            case "230":
                playId = click2Sound;
                break;
            case "231":
                playId = man1Id;
                break;
            case "232":
                playId = man2Id;
                break;
            case "233":
                playId = man3Id;
                break;
            case "234":
                playId = man4Id;
                break;
            case "235":
                playId = manleftId;
                break;
            case "236":
                playId = manrightId;
                break;
            case "237":
                playId = manBSoundId;
                break;
            case "238":
                playId = manTSoundId;
                break;
            case "239":
                playId = manSSoundId;
                break;
            case "240":
                playId = manXSoundId;
                break;
            case "241":
                playId = manMSoundId;
                break;
            case "242":
                playId = manZSoundId;
                break;
            case "243":
                playId = manciId;
                break;
            case "244":
                playId = mandeId;
                break;
        }

        // When no case matches, playId is left unchanged, so the ID from the previous lookup is
        // returned.
        return playId;
    }


    /**
     * Must follow openSoundPool, since it dereferences both soundPool and executorService.
     */
    public static void closeSoundPool()
    {
        soundPool.unload(rightBigMSoundId);
        soundPool.unload(leftBigMSoundId);
        soundPool.unload(rightMSoundId);
        soundPool.unload(leftMSoundId);
        soundPool.unload(rightBigBSoundId);
        soundPool.unload(leftBigBSoundId);
        soundPool.unload(rightBSoundId);
        soundPool.unload(leftBSoundId);
        soundPool.unload(rightBigTSoundId);
        soundPool.unload(leftBigTSoundId);
        soundPool.unload(rightTSoundId);
        soundPool.unload(leftTSoundId);
        soundPool.unload(rightBigXSoundId);
        soundPool.unload(leftBigXSoundId);
        soundPool.unload(rightXSoundId);
        soundPool.unload(leftXSoundId);
        soundPool.unload(rightBigSSoundId);
        soundPool.unload(leftBigSSoundId);
        soundPool.unload(rightSSoundId);
        soundPool.unload(leftSSoundId);
        soundPool.unload(rightBigLSoundId);
        soundPool.unload(leftBigLSoundId);
        soundPool.unload(rightLSoundId);
        soundPool.unload(leftLSoundId);
        soundPool.unload(rightBigZSoundId);
        soundPool.unload(leftBigZSoundId);
        soundPool.unload(rightZSoundId);
        soundPool.unload(leftZSoundId);
        soundPool.unload(click1Sound);
        soundPool.unload(click2Sound);
        soundPool.unload(man1Id);
        soundPool.unload(man2Id);
        soundPool.unload(man3Id);
        soundPool.unload(man4Id);
        soundPool.unload(manleftId);
        soundPool.unload(manrightId);
        soundPool.unload(manBSoundId);
        soundPool.unload(manTSoundId);
        soundPool.unload(manSSoundId);
        soundPool.unload(manXSoundId);
        soundPool.unload(manMSoundId);
        soundPool.unload(manZSoundId);
        soundPool.unload(manciId);
        soundPool.unload(mandeId);

        // shutdown lets tasks that are already queued still run, but any later playMidiSound call
        // throws RejectedExecutionException.
        executorService.shutdown();
        // release frees the pool, but soundPool still refers to it afterwards, so openSoundPool
        // must run again before any further playback.
        soundPool.release();
    }


}
