/*
 * Runs the socket.io data channel against SocketIoStubServer, started once per class on path /xyz.
 * The first setUp builds AudioRtConfig, registers components and waits for a login. Later setUps
 * reuse that config, since the facade is a singleton. Every setUp resets all components, so each
 * test logs in on a fresh channel. Errors reach the test through onError into errors, and await
 * idles the main looper while polling a log line or that queue.
 */
package com.nornedor.audio.rt.component.datachannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.nornedor.audio.rt.AudioRtConnManager;
import com.nornedor.audio.rt.AudioRtConnManager.MessageType;
import com.nornedor.audio.rt.AudioRtListener;
import com.nornedor.audio.rt.component.core.CBroadcastResult;
import com.nornedor.audio.rt.component.core.CComponentManager;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.datachannel.utils.DataPacker;
import com.nornedor.audio.rt.component.recorder.message.MidiMessage;
import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.stub.SocketIoStubServer;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The facade's socket.io data channel against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SocketIoDataChannelTest {
    /**
     * Shared by all tests; the reconnect tests stop it and start it again, leaving it running for
     * later tests.
     */
    private static SocketIoStubServer server;
    /**
     * Filled from onError in arrival order; each test polls it for the MessageType it expects
     * next.
     */
    private final BlockingQueue<MessageType> errors = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocketIoStubServer("/xyz", "0", "good");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        AudioRtConnManager rt = AudioRtConnManager.getInstance();
        rt.setAudioRtListener(new AudioRtListener() {
            @Override
            public void onError(MessageType what, String errMsg) {
                errors.add(what);
            }
        });
        // The facade outlives each test, so only the first setUp configures it and registers
        // components.
        if (rt.getAudioRtConfig() == null) {
            AudioRtConfig config = new AudioRtConfig();
            config.setSocketIoConfig(new AudioRtConfig.SocketIoConfig());
            // The URL comes from the running server, so startServer must have run first.
            config.getSocketIoConfig().socketIoUrl = server.getUrl();
            config.getSocketIoConfig().socketIoPath = "/xyz";
            config.getSocketIoConfig().socketIoSsid = "0";
            config.setAudioLoginInfo(new AudioRtConfig.AudioLoginInfo());
            config.getAudioLoginInfo().uid = "7";
            config.getAudioLoginInfo().token = "good";
            config.getAudioLoginInfo().roomId = "30";
            rt.setAudioRtConfig(config);
            String dir = activity.getFilesDir().getPath();
            rt.registerComponents(dir, dir, true);
            // Null here means 300 polls, 50 ms apart, passed without the login log line.
            assertNotNull(await(() -> logged("AudioRtConnManager", "login: true")));
        }
        // each test logs in on a new channel
        CComponentManager.resetAllComponents();
    }

    @Test
    public void loginAnswersTrueAfterJoin() throws Exception {
        assertEquals(true, login("good"));
    }

    @Test
    public void midiMessageReachesScript() throws Exception {
        assertEquals(true, login("good"));
        AudioMidiEvent hit = new AudioMidiEvent();
        hit.pitch = 38;
        // The MIDI event is packed as the server would send it on the msg event; the expected log
        // line carries pitch 38.
        server.send("msg", DataPacker.packMessage(MidiMessage.build(new Gson(), Collections.singletonList(hit))));
        assertNotNull(await(() -> logged("Cocos2dxJavascriptJavaBridge", "JSBManager.onReceiveMidiData(38,0);")));
    }

    @Test
    public void kickoutReachesOnError() throws Exception {
        assertEquals(true, login("good"));
        server.send("kickout", "{}");
        // A kickout event from the server surfaces as DATA_CHANNEL_KICK_OUT through onError.
        assertEquals(MessageType.DATA_CHANNEL_KICK_OUT, await(errors::poll));
    }

    @Test
    public void refusedTokenWarnsThenFails() throws Exception {
        // The first refused token reports TOKEN_FAILED; after the server drops the client, the
        // next refusal comes as a plain DATA_CHANNEL_ERROR.
        assertEquals(false, login("old"));
        assertEquals(MessageType.DATA_CHANNEL_TOKEN_FAILED, await(errors::poll));
        // the server drops a refused client; the next login connects again
        assertNotNull(await(() -> logged("SocketIoDataChannel", "io server disconnect")));
        assertEquals(false, login("older"));
        assertEquals(MessageType.DATA_CHANNEL_ERROR, await(errors::poll));
    }

    @Test
    public void tokenThatExpiresAgainOnAReconnectAsksForARefreshAgain() throws Exception {
        assertEquals(false, login("old"));
        assertEquals(MessageType.DATA_CHANNEL_TOKEN_FAILED, await(errors::poll));
        assertNotNull(await(() -> logged("SocketIoDataChannel", "io server disconnect")));
        assertEquals(true, login("good"));
        // The connected channel keeps this token for its next authentication.
        DataChannelComponent.sendLoginMessage("7", "old", "30", (message, result) -> {});
        // Stopping the server forces a reconnect; the channel authenticates again with old, so
        // TOKEN_FAILED follows RECONNECTED.
        server.stop();
        assertEquals(MessageType.DATA_CHANNEL_RECONNECTING, await(errors::poll));
        server.start();
        assertEquals(MessageType.DATA_CHANNEL_RECONNECTED, await(errors::poll));
        assertEquals(MessageType.DATA_CHANNEL_TOKEN_FAILED, await(errors::poll));
    }

    @Test
    public void remoteSendWithNoChannelAnswersAnError() {
        AudioMidiEvent hit = new AudioMidiEvent();
        CBroadcastResult result = CMessageManager.broadcast(CMessage.MessageType.REMOTE, Collections.singletonMap(
                "component_message", MidiMessage.build(new Gson(), Collections.singletonList(hit))));
        // After the reset in setUp no login has happened, so the REMOTE broadcast gets exactly one
        // error string from the data channel.
        assertEquals(Collections.singletonList("data channel send error!"), result.errorMessages);
    }

    @Test
    public void droppedConnectionReconnects() throws Exception {
        assertEquals(true, login("good"));
        server.stop();
        // RECONNECTING must come before RECONNECTED; a stale entry left in errors would break this
        // order.
        assertEquals(MessageType.DATA_CHANNEL_RECONNECTING, await(errors::poll));
        server.start();
        assertEquals(MessageType.DATA_CHANNEL_RECONNECTED, await(errors::poll));
    }

    private static Boolean login(String token) throws Exception {
        BlockingQueue<Boolean> answer = new LinkedBlockingQueue<>();
        DataChannelComponent.sendLoginMessage("7", token, "30", (message, result) -> answer.add(result.isSuccess()));
        // Null if no answer comes within 15 seconds, which fails the assertEquals against true or
        // false.
        return answer.poll(15, TimeUnit.SECONDS);
    }

    private static boolean logged(String tag, String text) {
        // Substring match, so a line with extra text around the phrase still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Idles the main looper until the check gives a value other than null or false. */
    private static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            // Boolean.FALSE counts as not done, so boolean checks and queue polls share this loop.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        // After 300 rounds of 50 ms, about 15 seconds, null goes to the caller's assertion.
        return null;
    }
}
