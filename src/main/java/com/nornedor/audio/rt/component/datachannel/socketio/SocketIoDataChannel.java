/*
 * Runs the realtime data channel over a Socket.IO websocket and reports the session's progress to
 * the listener inherited from DataChannel. A caller calls login, which creates the socket if
 * needed, stores the credentials and connects. On connect, doAuth sends the login; a successful
 * auth result leads to a join, and the join result marks the channel connected. Incoming chat,
 * system and sync events are handed to DataParser together with the stored roomId. Reconnect
 * events keep the isReconnecting and isConnected flags up to date, and failures reach either the
 * listener or a CMessageManager broadcast.
 */
package com.nornedor.audio.rt.component.datachannel.socketio;

import android.util.Log;

import com.google.gson.Gson;
import com.nornedor.audio.rt.component.core.CMessage;
import com.nornedor.audio.rt.component.core.CMessageManager;
import com.nornedor.audio.rt.component.core.CMessageParam;
import com.nornedor.audio.rt.component.core.message.ChannelMessage;
import com.nornedor.audio.rt.component.core.message.ErrorMessage;
import com.nornedor.audio.rt.component.datachannel.DataChannelComponent;
import com.nornedor.audio.rt.component.datachannel.base.AuthListener;
import com.nornedor.audio.rt.component.datachannel.base.Authenticator;
import com.nornedor.audio.rt.component.datachannel.base.DataChannel;
import com.nornedor.audio.rt.component.datachannel.socketio.model.JoinInfo;
import com.nornedor.audio.rt.component.datachannel.socketio.model.JoinResult;
import com.nornedor.audio.rt.component.datachannel.socketio.model.KickoutInfo;
import com.nornedor.audio.rt.component.datachannel.socketio.model.LoginInfo;
import com.nornedor.audio.rt.component.datachannel.socketio.model.LoginResult;
import com.nornedor.audio.rt.component.datachannel.socketio.model.SyncReq;
import com.nornedor.audio.rt.component.datachannel.socketio.model.SyncRespInfo;
import com.nornedor.audio.rt.component.datachannel.socketio.model.SystemInfo;
import com.nornedor.audio.rt.component.datachannel.utils.DataParser;
import com.nornedor.audio.rt.utils.Logger;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocketIoDataChannel extends DataChannel{

    private final static String TAG = "SocketIoDataChannel";
    /**
     * This auth status means the token was rejected; handleAuthResult treats it as refreshable
     * once.
     */
    private static final int AUTH_CODE_TOKEN_FAILED = 8;

    private Socket socket;
    private String token;
    private String userName;
    private String roomId;
    private AuthListener authListener;

    private boolean isReconnecting = false;
    private boolean isDestroyed = false;
    /**
     * Allows one onAuthTokenFailed per successful login. A second token failure in a row is
     * reported as a plain auth failure.
     */
    private boolean needRefreshToken = true;
    private boolean isConnected = false;

    String socketIoUrl ;
    String socketIoPath;
    String socketIoSsid;

    public SocketIoDataChannel(String socketIoUrl, String socketIoPath, String socketIoSsid) {
        this.socketIoUrl = socketIoUrl;
        this.socketIoPath = socketIoPath;
        this.socketIoSsid = socketIoSsid;
    }


    public DataChannelComponent.DataChannelType getType() {
        return DataChannelComponent.DataChannelType.SOCKET_IO;
    }


    public Authenticator getAuthenticator() {
        return SocketIoAuthenticator.getInstance(this);
    }

    @Override
    public void create() {

        // If a socket already exists, the room is joined again on it instead of building a second
        // socket with duplicate handlers.
        if(socket != null){
            Logger.log(TAG,"Already created: [%s][%s][%s]!", socketIoUrl, socketIoPath, socketIoSsid );
            joinChannel();
            return;
        }

        setDestroyed(false);
        setReconnecting(false);
        try {
            Logger.log(TAG, "create: [%s][%s][%s]", socketIoUrl, socketIoPath, socketIoSsid);
            IO.Options opts = new IO.Options();
            // Uses websocket transport only. The client retries up to 6 times, with delays
            // starting at 1000 ms and capped at 5000 ms, each varied by ±25%.
            opts.transports = new String[]{"websocket"};
            opts.reconnectionAttempts = 6;
            opts.reconnectionDelay = 1000;
            opts.reconnectionDelayMax = 5000;
            opts.randomizationFactor = 0.25;
            opts.path = socketIoPath;
            // The ssid travels as a query parameter on the connection URL.
            opts.query="ssid="+socketIoSsid;

            socket = IO.socket(socketIoUrl, opts);

            socket.on(Socket.EVENT_CONNECT, args -> doAuth())
                     .on(LoginResult.AUTH_EVENT, args -> handleAuthResult(args))
                     .on(JoinResult.JOIN_EVENT, args -> handleJoinResult(args))
                     .on(ChannelMessage.MSG_EVENT, args -> {
                         Log.w(TAG,"message:"+args);
                         handleMessage(args);
                     })
                     .on(SyncRespInfo.SYNC_EVENT, args -> handleSyncResp(args))
                     .on(SystemInfo.SYSTEM_EVENT, args -> handleMessage(args))
                     .on(KickoutInfo.KICKOUT_EVENT, args -> onKickOut())
                     .on(Socket.EVENT_DISCONNECT, args -> handleChannelDisconnected(args))
                     .on(Socket.EVENT_CONNECT_TIMEOUT, args -> handleConnectTimeout(args))
                     .on(Socket.EVENT_CONNECT_ERROR, args -> handleConnectError(args))
                     .on(Socket.EVENT_RECONNECT, args -> handleReconnect(args))
                     .on(Socket.EVENT_RECONNECT_ATTEMPT, args -> handleReconnectAttempt(args))
                     .on(Socket.EVENT_RECONNECT_FAILED, args -> handleReconnectFailed(args))
                     .on(Socket.EVENT_RECONNECT_ERROR, args -> handleReconnectError(args))
                     .on(Socket.EVENT_RECONNECTING, args -> handleReconnecting(args))
                     .on(Socket.EVENT_ERROR, args -> handleError(args));
        } catch (URISyntaxException e) {
            // A malformed URL leaves socket null, so a later login returns without connecting.
            e.printStackTrace();
        }
    }

    @Override
    public boolean send(String data, boolean isSync) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        JSONObject json = null;
        try {
            // Text that is not a JSON object leaves json null, and the method then returns false.
            json = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (json != null && socket != null) {
            // Sync requests and ordinary messages go out under different event names. A true
            // result only means the emit was queued, not that it was delivered.
            if(isSync){
                socket.emit(SyncReq.SYNC_REQ, json);
            }
            else{
                socket.emit(ChannelMessage.MSG_EVENT, json);
            }

            return true;
        }
        return false;
    }

    @Override
    public void destroy(){
        Logger.log(TAG, "destroy!");
        setDestroyed(true);
        if (socket != null) {
            // The leave event is emitted before disconnect so that it is sent while the connection
            // is still open.
            socket.emit(ChannelMessage.LEAVE_EVENT);
            socket.disconnect();
            // Removing every handler keeps late socket events from reaching the listeners after
            // destroy. Nulling the socket lets the next create build a fresh one.
            socket.off();
            socket = null;
            setReconnecting(false);
        }
    }

    public void login(String uid, String token, String roomId, AuthListener listener){

        // If create failed, for example because of a bad URL, the socket is still null and login
        // does nothing.
        if (socket == null) {
            create();
        }

        if (socket == null) {
            return;
        }

        // The credentials must be stored before connect, because doAuth reads userName and token
        // when the connect event fires.
        userName = uid;
        this.token = token;
        this.roomId = roomId;
        authListener = listener;

        // Authentication is not sent here; it starts from the EVENT_CONNECT handler.
        socket.connect();

    }

    private void joinChannel(){
        Logger.log(TAG, "joinChannel!");
        JoinInfo info = new JoinInfo();
        // Uses the roomId saved by the last login.
        info.roomId = roomId;

        socket.emit(JoinInfo.JOIN_EVENT, info.toJson());
    }


    /**
     * Runs on every connect, including automatic reconnects, and sends the stored uid and token
     * again each time.
     */
    private void doAuth(){
        Logger.log(TAG, "EVENT_CONNECT: call!");

        // On a reconnect, the listener hears about it before authentication is repeated.
        if(isReconnecting() && listener != null){
            listener.onDataChannelReconnected();
        }

        LoginInfo loginInfo = new LoginInfo();
        loginInfo.uid = userName;
        loginInfo.token = token;
        if (socket!=null){
            socket.emit(LoginInfo.AUTH_EVENT, loginInfo.toJson());
        }

    }
    
    private void handleChannelDisconnected(Object[] args) {
        Logger.log(TAG, "EVENT_DISCONNECT: call![%s]", getErrorMessage(args));
        
        // Clearing the flag here lets the next reconnect attempt report onDataChannelReconnecting
        // again.
        isConnected = false;
        setReconnecting(false);
    }

    private void onKickOut(){
        Logger.log(TAG, "KickoutInfo.KICKOUT_EVENT: call!");

        if (authListener != null) {
            authListener.onAuthKickOut();
        }
    }

    private void handleSyncResp(Object[] args){
        // Only a single payload is parsed; any other argument count is dropped.
        if (args.length == 1 && listener != null) {
            DataParser.parseSyncResp((JSONObject) args[0], roomId, listener);
        }
    }

    private void handleMessage(Object[] args){
        Logger.log(TAG, "SocketIoData.MSG_EVENT: call!");

        // Handles both chat and system events. Payloads that are not a single JSONObject are
        // ignored.
        if (args.length == 1 && listener != null && args[0] instanceof JSONObject) {
            DataParser.parse((JSONObject) args[0], roomId, listener, null);
        }
    }

    private void handleJoinResult(Object[] args){
        Logger.log(TAG, "JoinResult.JOIN_EVENT: call![" + listener + "]");
        if (listener == null) {
            return;
        }
        // Status 0 reports connected and joined, and sets isConnected. Any other status is
        // forwarded as the failure code. A missing or extra argument is reported with the unknown
        // error code.
        if (args.length == 1) {
            Gson gson = new Gson();
            JoinResult result = gson.fromJson(args[0].toString(), JoinResult.class);
            if (result.status == 0) {
                listener.onDataChannelConnected();
                listener.onJoinDataChannelSuccess();
                isConnected = true;
            } else {
                listener.onJoinDataChannelFailure(result.status, "");
                isConnected = false;
            }
        } else {
            listener.onJoinDataChannelFailure(ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN, "");
            isConnected = false;
        }
    }

    private void handleAuthResult(Object[] args){

        Logger.log(TAG, "LoginResult.AUTH_EVENT: call![%s]", isReconnecting());
        if (authListener == null) {
            return;
        }
        // Example with needRefreshToken true: a first status 8 calls onAuthTokenFailed and clears
        // the flag. Another 8 before any success calls onAuthFailure(8). A later status 0 sets the
        // flag again.
        if (args.length == 1) {
            Gson gson = new Gson();
            LoginResult loginResult = gson.fromJson(args[0].toString(), LoginResult.class);
            if (loginResult.status == 0) {
                // A later expiry, such as on a reconnect, asks for a refresh again.
                needRefreshToken = true;
                // After a reconnect, the room is rejoined directly and onAuthSuccess is not called
                // a second time.
                if (isReconnecting()) {
                    joinChannel();
                } else {
                    authListener.onAuthSuccess();
                }
            } else if (loginResult.status == AUTH_CODE_TOKEN_FAILED && needRefreshToken){
                needRefreshToken = false;
                authListener.onAuthTokenFailed();

            } else {
                authListener.onAuthFailure(loginResult.status);
            }
        } else {
            authListener.onAuthFailure(ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN);
        }

    }

    /**
     * Fires once the client has used up its reconnection attempts (6, set in create).
     */
    private void handleReconnectFailed(Object[] args) {

        isConnected = false;
        setReconnecting(false);

        Logger.log(TAG, "EVENT_RECONNECT_FAILED![%s]", getErrorMessage(args));

        // With no listener, the error is broadcast through CMessageManager so it is not lost.
        if (listener != null) {
            listener.onCreateDataChannelFailure(ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_RECONNECT_FAILED);
        } else {
            Map<String, Object> data = new HashMap<>();
            data.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_CREATE_ERROR, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_RECONNECT_FAILED));
            CMessageManager.broadcast(CMessage.MessageType.ERROR, data);
        }
    }

    private void handleError(Object[] args) {
        Logger.log(TAG, "EVENT_ERROR: call![%s]", getErrorMessage(args));

        isConnected = false;
    }

    private void handleReconnecting(Object[] args){
        Logger.log(TAG, "EVENT_RECONNECTING: call![%s]", getErrorMessage(args));

        isConnected = false;
    }

    private void handleReconnectError(Object[] args) {
        Logger.log(TAG, "EVENT_RECONNECT_ERROR![%s]", getErrorMessage(args));

        isConnected = false;
    }

    private void handleReconnectAttempt(Object[] args) {
        Logger.log(TAG, "EVENT_RECONNECT_ATTEMPT![%s][%s]", isReconnecting(), getErrorMessage(args));
        isConnected = false;
        // The client fires this event once per attempt. The flag makes sure the reconnecting
        // notice goes out only on the first attempt of a series, until disconnect, reconnect
        // failure or destroy clears it.
        if (!isReconnecting()) {
            setReconnecting(true);
            if (listener != null) {
                listener.onDataChannelReconnecting();
            } else {
                // As with reconnect failure, the message is broadcast when there is no listener,
                // here as a warning.
                Map<String, Object> data = new HashMap<>();
                data.put(CMessageParam.COMPONENT_MESSAGE, ErrorMessage.build(ErrorMessage.Type.DATA_CHANNEL_RECONNECTING_WARNING, ErrorMessage.Code.ERROR_CODE_DATA_CHANNEL_UNKNOWN));
                CMessageManager.broadcast(CMessage.MessageType.WARNING, data);
            }
        }
    }

    private void handleReconnect(Object[] args) {

        // Only logged; re-authentication happens through the EVENT_CONNECT handler, doAuth.
        Logger.log(TAG, "EVENT_RECONNECT: call![%s]", getErrorMessage(args));
    }

    private void handleConnectError(Object[] args) {
        Logger.log(TAG, "EVENT_CONNECT_ERROR![%s]", getErrorMessage(args));

        isConnected = false;
    }

    private void handleConnectTimeout(Object[] args) {
        Logger.log(TAG, "EVENT_CONNECT_TIMEOUT![%s]", getErrorMessage(args));

        isConnected = false;
    }

    private void setReconnecting(boolean reconnecting){
        isReconnecting = reconnecting;
    }

    private boolean isReconnecting(){
        return isReconnecting ;
    }

    private void setDestroyed(boolean destroyed) {
        isDestroyed = destroyed;
    }

    private boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Turns event arguments into log text. A single Exception becomes "[message][cause]", any
     * other single argument uses toString, and a null array or a different argument count gives
     * "unknown".
     */
    private String getErrorMessage(Object[] origArgs) {

        if(origArgs != null && origArgs.length == 1) {
            if (origArgs[0] instanceof Exception) {
                Exception e = (Exception)origArgs[0];
                return "[" + e.getMessage() + "][" + e.getCause() + "]";
            }
            else{
                return origArgs[0].toString();
            }
        }
        return "unknown";
    }
}
