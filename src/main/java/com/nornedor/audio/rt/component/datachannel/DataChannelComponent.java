/*
 * Owns one data channel connection. A login goes through the channel's authenticator, and the
 * channel is created once auth succeeds. REMOTE and REMOTE_LIST messages from other components are
 * then sent over it. A login runs as a pending sendAsync call, answered later by doLogin's checks,
 * by the auth callbacks, or by DataChannelEventManager when the join succeeds or fails. Reset and
 * destroy quit the authenticator and destroy the channel, so sends fail until the next login.
 */
package com.nornedor.audio.rt.component.datachannel;

import android.content.Context;
import android.text.TextUtils;

import com.nornedor.audio.rt.component.core.CCallback;
import com.nornedor.audio.rt.component.core.CComponent;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageAckMonitor;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.BaseMessage;
import com.nornedor.audio.rt.component.core.message.ChannelMessageType;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.core.utils.Utils;
import com.nornedor.audio.rt.component.datachannel.base.AuthListener;
import com.nornedor.audio.rt.component.datachannel.base.Authenticator;
import com.nornedor.audio.rt.component.datachannel.base.DataChannel;
import com.nornedor.audio.rt.component.datachannel.utils.DataChannelFactory;
import com.nornedor.audio.rt.component.datachannel.utils.DataPacker;
import com.nornedor.audio.rt.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataChannelComponent extends CComponent {

    private static final String NAME = "DataChannelComponent";
    private static final String TAG = NAME;
    private static final String LOGIN_PARAM_USERNAME = "user";
    private static final String LOGIN_PARAM_TOKEN = "token";
    private static final String LOGIN_PARAM_ROOM = "room";
    private Authenticator authenticator;
    /**
     * Null before the first login and after doDestroyChannel; the send paths treat null as a
     * failed send.
     */
    private DataChannel dataChannel;
    /**
     * The two broadcast types this component receives; Arrays.asList gives a fixed-size list.
     */
    private List<Integer> subscribedMessages = Arrays.asList(CMessage.MessageType.REMOTE.value(), CMessage.MessageType.REMOTE_LIST.value());
    /**
     * One listener object reused across every channel this component builds; each login overwrites
     * the call id it will answer.
     */
    private DataChannelEventManager dataChannelManager;
    private DataChannelType channelType;
    private String socketIoUrl;
    private String socketIoPath;
    private String socketIoSsid;
    private Context context;

    public DataChannelComponent(int channelType, String url, String path, String ssid, Context context) {
        super();
        // An unknown int falls back to LOCAL. The URL, path, ssid and context are stored only for
        // the channel that a later login builds.
        this.channelType = DataChannelType.valueOf(channelType);
        this.socketIoUrl = url;
        this.socketIoPath = path;
        this.socketIoSsid = ssid;
        this.context = context;
        init();
    }

    @Override
    protected List<Integer> getSubscribedMessages() {
        return subscribedMessages;
    }

    @Override
    protected void onCall(CMessage message) {
        processServiceAction(message);
    }

    @Override
    protected void init() {
        dataChannelManager = new DataChannelEventManager();
        // Marked ready at once because no connection is needed yet; the channel is built lazily on
        // login.
        setComponentReadyState(true);
    }

    @Override
    protected void onReset() {
        Logger.log(TAG, "onReset!");
        doDestroyChannel();
        // Tearing down and then marking ready again lets a later login rebuild a fresh channel.
        setComponentReadyState(true);
    }

    @Override
    protected void onDestroy() {
        Logger.log(TAG, "onDestroy!");
        doDestroyChannel();
    }

    @Override
    public String getName() {
        return NAME;
    }

    // ---------- message interfaces
    public static void sendLoginMessage(String uid, String token, String room, CCallback callback) {
        CMessage message = CMessageManager.obtainMessage(NAME);
        message.setService(Services.AUTH_LOGIN.value());
        message.addParam(LOGIN_PARAM_USERNAME, uid);
        message.addParam(LOGIN_PARAM_TOKEN, token);
        message.addParam(LOGIN_PARAM_ROOM, room);
        // Times out after 10000 ms.
        CMessageManager.sendAsync(message, callback, 10000L);
    }

    private void processServiceAction(CMessage message) {
        int service = message.getService();
        // Broadcast message types arrive through the same service field as private service codes;
        // anything that is not a message type is decoded as a Services code.
        if (CMessage.isMessage(service)) {
            CMessage.MessageType messageType = CMessage.MessageType.valueOf(service);
            switch (messageType) {
                case REMOTE:
                    BaseMessage baseMessage = message.getParamItem(CMessageParam.COMPONENT_MESSAGE);
                    if (baseMessage != null) Logger.log(TAG, "REMOTE[%d]", baseMessage.msgId);
                    // Answered at once on send failure (no channel before login or after reset
                    // counts as one) or when no ack is needed. An ack-needed send stays open until
                    // the remote ack arrives.
                    if (dataChannel == null || !dataChannel.send(DataPacker.packMessage(baseMessage), false)) {
                        CMessageManager.sendResult(message.getMessageId(), false, "data channel send error!");
                    } else if (ChannelMessageType.Utils.isAckNeededType(baseMessage.msgId)) {
                        // Pairs the counter's current value with this call's id, so
                        // Utils.sendResultForLocalWaiting can complete the call when a remote ack
                        // with that seq arrives.
                        CMessageAckMonitor.getInstance().monitor(Utils.seq.get(), message.getMessageId());
                    } else {
                        CMessageManager.sendResult(message.getMessageId(), true, "data channel send success!");
                    }
                    break;
                case REMOTE_LIST:
                    Logger.log(TAG, "REMOTE_LIST");
                    List<BaseMessage> baseMessageList = message.getParamItem(CMessageParam.COMPONENT_MESSAGE_LIST);
                    if (dataChannel == null || !dataChannel.send(DataPacker.packListMessage(baseMessageList), false)) {
                        CMessageManager.sendResult(message.getMessageId(), false, "data channel send error!");
                    } else if (ChannelMessageType.Utils.isAckNeededType(baseMessageList.get(0).msgId)) {
                        CMessageAckMonitor.getInstance().monitor(Utils.seq.get(), message.getMessageId());
                    } else {
                        CMessageManager.sendResult(message.getMessageId(), true, "data channel send success!");
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Codes that match no constant become UNKNOWN and land in the default branch, which
            // only logs.
            Services service_id = Services.valueOf(service);
            switch (service_id) {
                case AUTH_LOGIN:
                    Logger.log(TAG, "AUTH_LOGIN!");
                    doLogin(message);
                    break;
                default:
                    Logger.log(TAG, "unknown required service![%s]", service_id);
                    break;
            }
        }
    }

    private void doLogin(CMessage message) {
        String userName = message.getParamItem(LOGIN_PARAM_USERNAME);
        String token = message.getParamItem(LOGIN_PARAM_TOKEN);
        String room = message.getParamItem(LOGIN_PARAM_ROOM);
        // User name and token must both be non-empty. The room is not checked here;
        // doCreateChannel rejects an empty room after auth succeeds.
        if (userName != null && !TextUtils.isEmpty(userName)
                && token != null && !TextUtils.isEmpty(token)) {
            login(message, userName, token, room);
        } else {
            if (message != null)
                CMessageManager.sendResult(message.getMessageId(), false, "onLoginParamError");
        }
    }

    private void login(final CMessage message, final String userName, final String token, final String room) {
        Logger.log(TAG, "login![%s][%s]", userName, room);
        // authenticate
        if (dataChannel == null) {
            dataChannel = DataChannelFactory.createDataChannel(channelType, socketIoUrl, socketIoPath, socketIoSsid, context);
            initDataChannel(message, userName);
        }
        // Kept so that doDestroyChannel can quit it.
        authenticator = dataChannel.getAuthenticator();
        authenticator.login(userName, token, room, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                Logger.log(TAG, "[Session:%s]授权成功,参数为:%s", room, userName);
                // Success is not answered here; the pending call completes when the join result
                // reaches DataChannelEventManager.
                doCreateChannel(userName, room, message);
            }

            @Override
            public void onAuthFailure(int error) {
                Logger.log(TAG, "[Session:%s]授权失败,参数为:%s,Code:%d", room, userName, error);
                // Each failure path first answers the pending call with false, then broadcasts an
                // ErrorMessage for other components.
                if (message != null) CMessageManager.sendResult(message.getMessageId(), false, "onAuthFailure");
                Map<String, Object> params = new HashMap<>();
                params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_AUTH_ERROR, error));
                CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
            }

            @Override
            public void onAuthTokenFailed() {
                Logger.log("[onAuthTokenFailed Session:%s]授权失败,参数为:%s token failed!", room, userName);
                if (message != null) CMessageManager.sendResult(message.getMessageId(), false, "onAuthTokenFailed");
                Map<String, Object> params = new HashMap<>();
                params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_AUTH_TOKEN_FAILED_WARNING, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_TOKEN_FAILED));
                // A token failure goes out as a WARNING, while auth failure and kick-out go out as
                // ERROR.
                CMessageManager.broadcast(CMessage.MessageType.WARNING, params);
            }

            @Override
            public void onAuthKickOut() {
                Logger.log(TAG, "onAuthKickOut");
                if (message != null) CMessageManager.sendResult(message.getMessageId(), false, "onAuthKickOut");
                Map<String, Object> params = new HashMap<>();
                params.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_KICK_OUT_ERROR, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_KICK_OUT));
                CMessageManager.broadcast(CMessage.MessageType.ERROR, params);
            }
        });
    }

    private void doCreateChannel(String userName, String room, CMessage message) {
        if (userName != null && !TextUtils.isEmpty(userName)
                && room != null && !TextUtils.isEmpty(room)) {
            // dataChannel is null here if doDestroyChannel ran after login began, so a new channel
            // is built.
            if (dataChannel == null)
                dataChannel = DataChannelFactory.createDataChannel(channelType, socketIoUrl, socketIoPath, socketIoSsid, context);
            // Runs again even when login already did, pointing the uid and the pending call id at
            // this request before create starts the join.
            initDataChannel(message, userName);
            dataChannel.create();
        } else {
            if (message != null) CMessageManager.sendResult(message.getMessageId(), false, "error");
        }
    }

    private void doDestroyChannel() {
        // Quits auth before destroying the channel. Nulling both fields makes the next login build
        // a new channel, and sends fail in the meantime.
        if (authenticator != null) {
            authenticator.quit();
            authenticator = null;
        }
        if (dataChannel != null) {
            dataChannel.destroy();
            dataChannel = null;
        }
    }

    private void initDataChannel(CMessage message, String uid) {
        // setUid is a static call, so the uid is held at class level and applies to every later
        // pack call.
        DataPacker.setUid(uid);
        // Needs a non-null message, because its id is what the join callbacks will answer.
        dataChannelManager.setMessageId(message.getMessageId());
        dataChannel.setChannelEventListener(dataChannelManager);
    }

    /**
     * Private service codes. valueOf maps any unmatched code to UNKNOWN (-1), which
     * processServiceAction logs and ignores.
     */
    private enum Services {
        UNKNOWN(-1),
        AUTH_LOGIN(1000);

        private int value;

        Services(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public static Services valueOf(int value) {
            for (Services service : values()) {
                if (service.value() == value) return service;
            }
            return Services.UNKNOWN;
        }
    }

    public enum DataChannelType {
        SOCKET_IO(1),
        LOCAL(2);

        private int value;

        DataChannelType(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Any int other than 1 or 2 gives LOCAL; for example, 0 gives LOCAL.
         */
        public static DataChannelType valueOf(int engineType) {
            for (DataChannelType type : values()) {
                if (type.value() == engineType) return type;
            }
            return DataChannelType.LOCAL;
        }
    }

}
