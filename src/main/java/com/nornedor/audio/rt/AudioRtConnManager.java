/*
 * Singleton facade over the audio component system. Its constructor subscribes it to
 * CMessageManager's UI events, and registerComponents wires the error, recorder and data-channel
 * components once from the stored AudioRtConfig. The recorder calls pass through only after that
 * registration. Incoming UI events split two ways: MIDI batches are parsed and sent straight to
 * the script bridge, while model results, timestamps, files, part-record answers and error events
 * go to the AudioRtListener, if one is set. setAudioRtConfig must come before registerComponents,
 * which reads the config's socket.io, model and login sections.
 */
package com.nornedor.audio.rt;

import android.content.Context;

import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.CComponentManager;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.datachannel.DataChannelComponent;
import com.nornedor.audio.rt.component.errorprocess.ErrorProcessComponent;
import com.nornedor.audio.rt.component.recorder.RecorderComponent;
import com.nornedor.audio.rt.config.AudioRtConfig;
import com.nornedor.audio.rt.model.AudioMidiEvent;
import com.nornedor.audio.rt.natives.NativeJsClass;
import com.nornedor.audio.rt.recorder.Recorder;
import com.nornedor.audio.rt.utils.Logger;

import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The SDK's facade: registers the components once, drives the recorder, and hands the UI events
 * of CMessageManager on to the AudioRtListener.
 */
public class AudioRtConnManager implements CMessageManager.UiEventListener {
    private static final String TAG = "AudioRtConnManager";
    private static AudioRtConnManager sInstance;

    private final Gson gson = new Gson();
    private AudioRtConfig audioRtConfig;
    private AudioRtListener listener;
    /**
     * Null until registerComponents runs; once it is set, registration counts as done, and the
     * three recorder calls below go through.
     */
    private RecorderComponent recorderComponent;

    /**
     * The UI events that carry an error or warning, each under its event number.
     */
    public enum MessageType {
        DATA_CHANNEL_RECONNECTING(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTING),
        DATA_CHANNEL_RECONNECTED(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_RECONNECTED),
        DATA_CHANNEL_ERROR(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_DISCONNECTED),
        DATA_CHANNEL_TOKEN_FAILED(CMessageParam.UiEvent.UI_EVENT_TYPE_DATA_CHANNEL_AUTH_TOKEN_FAILED),
        DATA_CHANNEL_KICK_OUT(CMessageParam.UiEvent.UI_EVENT_TYPE_EXIT_KICK_OUT),
        SND_BAD_PERFORMANCE(CMessageParam.UiEvent.UI_EVENT_TYPE_SND_BAD_PERFORMANCE);

        /**
         * The CMessageParam event number, which the default branch of onUiEvent matches incoming
         * event types against.
         */
        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private AudioRtConnManager() {
        // Subscribing in the constructor means UI events reach this instance from the first
        // getInstance call, even before a listener is set; MIDI is forwarded regardless of the
        // listener.
        CMessageManager.setUiEventListener(this);
    }

    public static synchronized AudioRtConnManager getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRtConnManager();
        }
        return sInstance;
    }

    public AudioRtConfig getAudioRtConfig() {
        return audioRtConfig;
    }

    public void setAudioRtConfig(AudioRtConfig audioRtConfig) {
        this.audioRtConfig = audioRtConfig;
    }

    public void setAudioRtListener(AudioRtListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first call registers the components, loads the models and logs the channel in;
     * later calls return at once. useSocketIo picks the socket.io channel over the local one.
     */
    public synchronized void registerComponents(String modelPath, String recordPath, boolean useSocketIo) {
        // The recorder component doubles as the registered flag; because the method is
        // synchronized, two concurrent calls cannot both register.
        if (recorderComponent != null) {
            return;
        }
        Context context = Cocos2dxActivity.getContext();
        AudioRtConfig.SocketIoConfig socketIo = audioRtConfig.getSocketIoConfig();
        DataChannelComponent.DataChannelType type = useSocketIo
                ? DataChannelComponent.DataChannelType.SOCKET_IO : DataChannelComponent.DataChannelType.LOCAL;
        // Kept in the field as well as registered, because initModel and every record call go
        // through this same instance.
        recorderComponent = new RecorderComponent(modelPath, recordPath);
        CComponentManager.registerComponent(new ErrorProcessComponent(context));
        CComponentManager.registerComponent(recorderComponent);
        CComponentManager.registerComponent(new DataChannelComponent(type.value(),
                socketIo.socketIoUrl, socketIo.socketIoPath, socketIo.socketIoSsid, context));
        // Model loading starts only after all three components are registered.
        recorderComponent.initModel(audioRtConfig);
        AudioRtConfig.AudioLoginInfo login = audioRtConfig.getAudioLoginInfo();
        // The login callback only logs whether it succeeded; nothing about the login goes to the
        // listener here.
        DataChannelComponent.sendLoginMessage(login.uid, login.token, login.roomId,
                (message, result) -> Logger.log(TAG, "login: %s", result.isSuccess()));
    }

    public void startRecord(Recorder.RtMode mode, int option) {
        if (isRegistered("startRecord")) {
            recorderComponent.startRecord(mode, option);
        }
    }

    public void stopRecord(Recorder.RtMode mode) {
        if (isRegistered("stopRecord")) {
            recorderComponent.stopRecord(mode);
        }
    }

    public void setNoneBlockReadingEnabled(boolean enable) {
        if (isRegistered("setNoneBlockReadingEnabled")) {
            recorderComponent.setNoneBlockReadingEnabled(enable);
        }
    }

    /**
     * Until registerComponents has run (RECORD_AUDIO granted), a recorder call only logs.
     */
    private boolean isRegistered(String call) {
        if (recorderComponent == null) {
            Logger.log(TAG, "%s: components not registered", call);
        }
        return recorderComponent != null;
    }

    @Override
    public void onUiEvent(int eventType, Object data) {
        // MIDI batches skip the listener check: each element is a JSON string, parsed into pitch
        // and velocity and forwarded to the script one at a time.
        if (eventType == CMessageParam.UiEvent.UI_EVENT_TYPE_MIDI_DATA) {
            for (String event : (List<String>) data) {
                AudioMidiEvent midiEvent = gson.fromJson(event, AudioMidiEvent.class);
                NativeJsClass.onReceiveMidi(midiEvent.pitch, midiEvent.velocity);
            }
            return;
        }
        // Every other event is dropped while no listener is set.
        if (listener == null) {
            return;
        }
        switch (eventType) {
            case CMessageParam.UiEvent.UI_EVENT_TYPE_INIT_MODEL_RESULT:
                Map<String, String> state = (Map<String, String>) data;
                // The status arrives as a string in the map and is parsed to int, so a non-numeric
                // status throws NumberFormatException.
                listener.onloadModeResult(Integer.parseInt(state.get("status")), state.get("message"));
                break;
            case CMessageParam.UiEvent.UI_EVENT_TYPE_MIDI_TIMESTAMP:
                listener.onMidiTimeStamp((Long) data);
                break;
            case CMessageParam.UiEvent.UI_EVENT_TYPE_RECORD_AUDIO_FILE:
                listener.onReportFile((String) data);
                break;
            case CMessageParam.UiEvent.UI_EVENT_TYPE_PART_RECORD_OPT:
                listener.onPartRecordOpt((Map) data);
                break;
            default:
                // Any other event number is looked up among the MessageType values; a match is
                // reported through onError with data as its text, and an unmatched number is
                // ignored.
                for (MessageType type : MessageType.values()) {
                    if (type.value() == eventType) {
                        listener.onError(type, (String) data);
                    }
                }
                break;
        }
    }
}
