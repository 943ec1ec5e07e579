/*
 * Static bridge between the Cocos2d-x script layer and Android services: device id, haptic
 * feedback, notification settings, the store page, asset copying, Bluetooth audio state, the
 * clipboard, saving to the album and event tracking. Every method works through the Activity held
 * in curActivity, which is read from AppActivity when the class is first loaded, so that activity
 * must exist before the first call. Results go back to script by formatting a JavaScript call and
 * evaluating it on the GL thread through Cocos2dxHelper.runOnGLThread. Saving an image takes two
 * steps: saveImageToAlbum stores the path in currentSaveFilePath and saveImage reads it, so the
 * path stored most recently is the one saved.
 */
package app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.common.DeviceIdUtil;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeInfoHandler {
    public static String kTagDeviceIdKey = "deviceId";
    /**
     * Read once, during static initialization; later calls keep using this same Activity even if
     * AppActivity.getAppActivity() would return another one.
     */
    private static Activity curActivity = AppActivity.getAppActivity();
    /**
     * Hand-off between saveImageToAlbum, which writes it, and saveImage, which reads it.
     */
    private static String currentSaveFilePath = "";

    public static String getDeviceId() {
        return DeviceIdUtil.getDeviceId(curActivity.getApplicationContext());
    }

    public static void performFeedback(int type) {
        // Feedback is played through the splash background view, so without that view the call
        // does nothing.
        if (AppActivity.sSplashBgImageView == null) {
            return;
        }

        // The brand is matched by substring, so any brand string containing either word takes this
        // branch; there type 1 maps to LONG_PRESS and every other value to REJECT.
        if (Build.BRAND.contains("HUAWEI") || Build.BRAND.contains("HONOR")) {
            // HUAWEI/HONOR 设备使用不同的反馈类型
            if (type == 1) {
                // FLAG_IGNORE_GLOBAL_SETTING asks the view to play the feedback even when the user
                // has turned haptics off in system settings.
                AppActivity.sSplashBgImageView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            } else {
                AppActivity.sSplashBgImageView.performHapticFeedback(HapticFeedbackConstants.REJECT, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        } else {
            // Other brands: type 1 maps to CONTEXT_CLICK, and any other value (0, 2, negative)
            // maps to KEYBOARD_TAP.
            if (type == 1) {
                AppActivity.sSplashBgImageView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            } else {
                AppActivity.sSplashBgImageView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    public static boolean checkNotificationService() {
        NotificationManager manager = (NotificationManager) curActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.areNotificationsEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    public static void jumpSettingNotification() {
        Context context = curActivity.getApplicationContext();

        // First tries the app's details page in system settings; only if starting it throws does
        // it open the per-channel notification settings instead. An exception from that second
        // attempt is not caught and reaches the caller.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + curActivity.getPackageName()));
            curActivity.startActivity(intent);
        } catch (Exception e) {
            //8.0+版本的打开方式
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            // The package name is passed under both the platform extra key and the literal
            // "app_package" key.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra("app_package", context.getPackageName());
            curActivity.startActivity(intent);
        }
    }


    public static void jumpStoreRate() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            final Context context = curActivity.getApplicationContext();
            String packageName = curActivity.getPackageName();

            // The market: URI is restricted to the Play Store package, and FLAG_ACTIVITY_NEW_TASK
            // is added because the intent is started from the application context, not from an
            // Activity.
            intent.setData(Uri.parse("market://details?id=" + packageName));

            //指定由 Google Play 应用打开
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //判断系统是否有能响应此意图的应用
            if (intent.resolveActivity(curActivity.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                //没有应用市场，我们通过浏览器跳转到Google Play
                Intent intentWeb = new Intent(Intent.ACTION_VIEW);
                intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Falls back to the web store page for the same package id, which is opened in
                // whatever browser resolves it.
                intentWeb.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

                if (intentWeb.resolveActivity(context.getPackageManager()) != null) {
                    //有浏览器
                    context.startActivity(intentWeb);
                } else {
                    //连浏览器都没有
                    Log.w("Wrong!!!", "Jump no route");
                }
            }
        } catch (ActivityNotFoundException activityNotFoundException) {
            // Only ActivityNotFoundException is caught here; when neither intent resolves, just
            // the warning above is logged.
            Log.w("Wrong!!!", "Jump Failed");
        }
    }

    /**
     * Returns the absolute path of the copy, or null when there is no context or an I/O error
     * occurs; a copy cut short by the error is deleted. An existing target is returned as is, so
     * the asset is copied only the first time.
     */
    public static String copyFileFromAssets(String fileName, String targetName) {
        Context context = curActivity.getApplicationContext();
        if (context == null) {
            return null;
        }

        File file = new File(context.getFilesDir(), targetName);
        // Only the name is checked, so a file left by an earlier run is reused even if the asset
        // has changed.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        try {
            InputStream inputStream = context.getAssets().open(fileName);
            try {
                //将资产文件写入user目录
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    // read returns -1 at end of stream; the loop also stops on a 0-byte read, and
                    // each pass writes only the byteCount bytes actually read.
                    while ((byteCount = inputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, byteCount);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input even when a
                    // read or write throws, before the catch below runs.
                    fos.close();
                }
            } finally {
                inputStream.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file so a later call does not take it for a finished copy
            // through the exists check.
            file.delete();
            return null;
        }
    }

    /**
     * No check is made on the native side: the callback fires at once, carrying the fixed value
     * "nth_tmp" under the name checkCurrencyCodeCallback.
     */
    public static void startCheckCurrentChannel() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(
                        String.format("nativeReceiverCallback(\"%s\",\"%s\");",
                                "checkCurrencyCodeCallback", "nth_tmp"));
            }
        });
    }

    // 监听蓝牙连接状态
    public static void listenerBluetoothConnect() {
        // Listens for ACL connect and disconnect of any device and for adapter state changes;
        // mBleReceiver filters them down to audio devices.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        curActivity.registerReceiver(mBleReceiver, intentFilter);
        // Records the registration so unregisterBluetoothConnect only unregisters a receiver that
        // was registered.
        bleReceiverRegistered = true;
    }

    // Stops listening for Bluetooth connections; AppActivity calls this when it is destroyed.
    public static void unregisterBluetoothConnect() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag guards it and is then cleared.
        if (bleReceiverRegistered) {
            curActivity.unregisterReceiver(mBleReceiver);
            bleReceiverRegistered = false;
        }
    }

    /**
     * True between listenerBluetoothConnect and unregisterBluetoothConnect.
     */
    private static boolean bleReceiverRegistered;

    @SuppressLint("MissingPermission")
    private static BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only audio/video devices are reported.
                    Boolean isBluetoothAudio = bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
                    if (isBluetoothAudio) {
                        onBluetoothConnect(true);
                    }

                } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                    BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Boolean isBluetoothAudio = bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
                    if (isBluetoothAudio) {
                        onBluetoothConnect(false);
                    }

                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                    // A missing extra yields the default 0, which is not STATE_OFF, so nothing is
                    // reported; other states such as turning on are ignored too.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (state == BluetoothAdapter.STATE_OFF) {
                        onBluetoothConnect(false);
                    }

                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports true once if any bonded audio/video device is connected; when none is, nothing is
     * reported, so this never sends false.
     */
    public static void checkBluetoothConnect() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // 设备不支持蓝牙
            return;
        }

        try {
            Set<BluetoothDevice> bondDevices = bluetoothAdapter.getBondedDevices();
            for (Iterator<BluetoothDevice> it = bondDevices.iterator(); it.hasNext(); ) {
                BluetoothDevice btDevice = it.next();
                // isConnected is looked up by reflection and made accessible, because it is not
                // part of the public SDK surface.
                Method m = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                m.setAccessible(true);

                Boolean isConnected = (Boolean) m.invoke(btDevice, (Object[]) null);
                Boolean isBluetoothAudio = btDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
                // The first connected audio device is enough; the loop stops after one report, and
                // any failure aborts the scan through the catch below.
                if (isConnected && isBluetoothAudio) {
                    onBluetoothConnect(true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void onBluetoothConnect(boolean bConnect) {
        // The flag becomes an int for the script call, so true sends
        // nativeOnConnectBluetoothOutputAudio(1); and false sends (0).
        final int cb = bConnect ? 1 : 0;
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(
                        String.format("nativeOnConnectBluetoothOutputAudio(%d);", cb));
            }
        });
    }

    //从剪切板获取文本内容
    public static String getClipboardContent() {
        // Returns an empty string rather than null whenever the service, the clip, its first item
        // or its text is missing; only the first item of the clip is read.
        Context context = curActivity.getApplicationContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return "";
        }

        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return "";
        }

        ClipData.Item item = clipData.getItemAt(0);
        if (item == null) {
            return "";
        }

        // coerceToText also turns URI and intent items into text, not just plain-text items.
        CharSequence clipContent = item.coerceToText(context);
        if (clipContent == null) {
            return "";
        }

        return clipContent.toString();
    }

    public static boolean copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) curActivity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip gets a null label; true means the clip was handed to the clipboard service,
            // not that it was read back.
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
            return true;
        } else {
            return false;
        }
    }

    public static void saveImageToAlbum(String filePath) {
        // Stored before any permission request so that a later saveImage call can still find the
        // path.
        currentSaveFilePath = filePath;
        // 动态请求权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(curActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppActivity.REQUEST_WRITE_ALBUM);
            } else {
                saveImage();
            }
        } else {
            saveImage();
        }
    }

    public static boolean albumAuthStatus() {
        // Checks on every API level; when not granted it requests the permission and returns false
        // with no callback, and when granted it sends albumAuthCallback true and returns true.
        if (ContextCompat.checkSelfPermission(curActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(curActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppActivity.REQUEST_WRITE_ALBUM);
            return false;
        } else {
            NativeInfoHandler.albumAuthCallback(true);
            return true;
        }
    }

    public static void saveImage() {
        Context context = curActivity.getApplicationContext();
        String filePath = currentSaveFilePath;
        try {
            long timeStamp = new Date().getTime();
            // The display name is the current time in milliseconds with a fixed suffix, so two
            // saves in the same millisecond get the same name.
            String fileName = String.valueOf(timeStamp);
            // insertImage returns the new entry's URI string, or null when the insert fails.
            String result = MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath, fileName + "folkdjember", null);

            if (result == null) {
                Log.w("SaveFailed", "result is null");
                saveImageCallBack(false, "SaveImage Failed no result");
            } else {
                saveImageCallBack(true, "SaveImage Success");
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.w("SaveFailed", "FileNotFoundException");
            saveImageCallBack(false, "SaveImage Failed E:" + e.toString());
        } catch (NullPointerException e) {
            Log.w("SaveFailed", "NullPointerException");
            saveImageCallBack(false, "SaveImage Failed E:" + e.toString());
        }

        // Runs after success and after a caught failure alike, asking the media scanner to scan
        // the source file path.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    /**
     * The script receives only "1" or "0" for ret under saveImageToAlbumCallback.
     */
    public static void saveImageCallBack(final boolean ret, String errorInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 保存图片到相册回调
                Cocos2dxJavascriptJavaBridge.evalString(
                        String.format("nativeReceiverCallback(\"%s\",\"%s\");",
                                "saveImageToAlbumCallback", ret ? "1" : "0"));
            }
        });
    }

    /**
     * Sends "1" when hasAuthed is true and "0" otherwise, under the callback name
     * albumAuthCallback.
     */
    public static void albumAuthCallback(final boolean hasAuthed) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 相册授权状态回调
                Cocos2dxJavascriptJavaBridge.evalString(
                        String.format("nativeReceiverCallback(\"%s\",\"%s\");",
                                "albumAuthCallback", hasAuthed ? "1" : "0"));
            }
        });
    }

    /**
     * Calls nativeReceiverCallback with only the name nativeShareCallback and no result value.
     */
    public static void shareWechatCallback() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // 微信分享回调
                String jsText = String.format("nativeReceiverCallback(\"%s\");", "nativeShareCallback");
                Cocos2dxJavascriptJavaBridge.evalString(jsText);
            }
        });
    }

    /////Adjust start
    private static Map<String, String> adjustEventTokenMap = null;

    /**
     * Fills the table of script event names to tracking tokens only on the first call; later calls
     * keep the existing map.
     */
    public static void initData() {
        if (adjustEventTokenMap == null) {
            adjustEventTokenMap = new HashMap<String, String>();

            adjustEventTokenMap.put("app_launch", "EVENT_TOKEN_APP_LAUNCH");
            adjustEventTokenMap.put("app_register", "EVENT_TOKEN_APP_REGISTER");
            adjustEventTokenMap.put("app_purchase", "EVENT_TOKEN_APP_PURCHASE");
            adjustEventTokenMap.put("purchase_count", "EVENT_TOKEN_PURCHASE_COUNT");
            adjustEventTokenMap.put("pay74", "EVENT_TOKEN_PAY74");
            adjustEventTokenMap.put("pay112", "EVENT_TOKEN_PAY112");
            adjustEventTokenMap.put("pay149", "EVENT_TOKEN_PAY149");
            adjustEventTokenMap.put("subscribe", "EVENT_TOKEN_SUBSCRIBE");
            adjustEventTokenMap.put("level1", "EVENT_TOKEN_LEVEL1");
            adjustEventTokenMap.put("level2", "EVENT_TOKEN_LEVEL2");
            adjustEventTokenMap.put("level3", "EVENT_TOKEN_LEVEL3");
            adjustEventTokenMap.put("level4", "EVENT_TOKEN_LEVEL4");
            adjustEventTokenMap.put("level5", "EVENT_TOKEN_LEVEL5");
            adjustEventTokenMap.put("level6", "EVENT_TOKEN_LEVEL6");
        }
    }
    /////Adjust end

    public static void configSentry() {
        // Only logs a warning; no error-reporting setup is done.
        Log.w("---!!", "Sentry初始化已屏蔽（隐私政策问题）");
    }

    /**
     * @param eventName 单个数据埋点调用事件
     */
    public static void trackMarketLogPoint(String eventName) {
        String channel = "china";
        if (channel.contentEquals("google")) {
            initData();
            // An event name that is not in the map gives a null token.
            String adjustEventToken = adjustEventTokenMap.get(eventName);
            Log.w("Adjust__Event-->:", adjustEventToken);
            AdjustEvent adjustEvent = new AdjustEvent(adjustEventToken);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * @param eventName  带有属性值的事件埋点
     * @param strObjJson 事件内的属性值，使用json进行传递
     * @throws JSONException String转换Json失败的错误异常
     */
    public static void trackMarketLogPoint(String eventName, String strObjJson) throws JSONException {
        String channel = "china";
        if (channel.contentEquals("google")) {
            initData();
            String adjustEventToken = adjustEventTokenMap.get(eventName);
            Log.w("Adjust__Event-->:", adjustEventToken);
            AdjustEvent adjustEvent = new AdjustEvent(adjustEventToken);

            if (strObjJson != null) {
                //支付类事件取其属性key的price和currency_code
                if (eventName.contentEquals("pay74") || eventName.contentEquals("pay112") || eventName.contentEquals("pay149") || eventName.contentEquals("app_purchase")) {
                    // Payment events carry revenue read from the JSON keys price and
                    // currency_code; invalid JSON or a missing key throws JSONException to the
                    // caller.
                    JSONObject obj = new JSONObject(strObjJson);
                    Log.w("Adjust__EventWithParams-->:", strObjJson);
                    adjustEvent.setRevenue(obj.getDouble("price"), obj.getString("currency_code"));
                }
            }
            Adjust.trackEvent(adjustEvent);
        }
    }

    public static String getChannel() {
        // Always returns the fixed string "unknown".
        return "unknown";
    }
}
