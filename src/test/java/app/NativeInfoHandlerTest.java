/*
 * Robolectric tests of the script-bridge handler NativeInfoHandler. Each test starts a fresh
 * AppActivity and forces the handler's activity field to it. It then calls a handler method and
 * checks the script strings logged under the bridge's tag, along with started intents, permission
 * requests and shadowed system services. The tests cover the device id, haptic feedback,
 * notification settings, store links, asset copying, the channel check, Bluetooth audio, the
 * clipboard, album saving with its permission flow, and market tracking.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// Native graphics: saving to the album decodes the image.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class NativeInfoHandlerTest {
    /**
     * Fresh for each test and injected into the handler, so permission requests and activities
     * started by the handler are read from its shadow.
     */
    private AppActivity activity;
    private Application app;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The application's shadow records broadcasts, activities started from the app context,
        // and permission grants.
        app = RuntimeEnvironment.getApplication();
        // NativeInfoHandler keeps the activity that was up when it was first loaded; each test
        // starts its own.
        Field f = NativeInfoHandler.class.getDeclaredField("curActivity");
        // The field is private and static, so it needs setAccessible, and set takes null as its
        // target.
        f.setAccessible(true);
        f.set(null, activity);
    }

    private static List<String> scripts() {
        // One entry per script string the bridge was asked to run, in call order; the assertions
        // compare whole lists, so an extra or reordered call fails them.
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String callback(String name, String value) {
        // For name a and value 1 this gives nativeReceiverCallback("a","1"); as the expected
        // script text.
        return "nativeReceiverCallback(\"" + name + "\",\"" + value + "\");";
    }

    @Test
    public void getDeviceIdGivesTheSameIdTwice() {
        // Only non-emptiness and stability across two calls are checked, not the value itself.
        String id = NativeInfoHandler.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, NativeInfoHandler.getDeviceId());
    }

    @Test
    public void performFeedbackPlaysThroughTheSplashView() {
        List<Integer> played = new ArrayList<>();
        // The splash view is replaced by one that records each feedback constant, or -1 when the
        // ignore-global-setting flag is missing; the expected list holds no -1, so every call must
        // pass that flag.
        AppActivity.sSplashBgImageView = new ImageView(activity) {
            @Override
            public boolean performHapticFeedback(int constant, int flags) {
                played.add(flags == HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING ? constant : -1);
                return true;
            }
        };
        NativeInfoHandler.performFeedback(1);
        NativeInfoHandler.performFeedback(2);
        // After the brand change, strengths 1 and 0 map to LONG_PRESS and REJECT, while before it,
        // 1 and 2 gave CONTEXT_CLICK and KEYBOARD_TAP.
        ShadowBuild.setBrand("HONOR");
        NativeInfoHandler.performFeedback(1);
        NativeInfoHandler.performFeedback(0);
        assertEquals(List.of(HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.REJECT), played);
    }

    @Test
    public void notificationsAreCheckedAndTheirSettingsOpened() {
        // Notifications start enabled in the shadow NotificationManager; disabling them flips the
        // check to false.
        assertTrue(NativeInfoHandler.checkNotificationService());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(NativeInfoHandler.checkNotificationService());
        NativeInfoHandler.jumpSettingNotification();
        // The settings intent is started from the activity, not the application, so it is read
        // from the activity's shadow.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.playfoolmusic.Drum", intent.getDataString());
    }

    @Test
    public void jumpStoreRateOpensTheMarketElseTheWebElseNothing() {
        // When neither link resolves, no activity starts and an error line is logged instead.
        NativeInfoHandler.jumpStoreRate();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Jump no route", ShadowLog.getLogsForTag("Wrong!!!").get(0).msg);

        // Once a browser resolves the web link, that link is the one started, since the store link
        // still resolves to nothing.
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.playfoolmusic.Drum")), "browser");
        NativeInfoHandler.jumpStoreRate();
        assertEquals("https://play.google.com/store/apps/details?id=com.playfoolmusic.Drum", shadowOf(app).getNextStartedActivity().getDataString());

        // When both links resolve, the store link wins and keeps its package on the started
        // intent.
        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.playfoolmusic.Drum")).setPackage("com.android.vending"), "com.android.vending");
        NativeInfoHandler.jumpStoreRate();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.playfoolmusic.Drum", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    private void resolve(Intent intent, String pkg) {
        // Registers a fake activity under pkg, which the shadow package manager returns when this
        // intent is resolved.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void copyFileFromAssetsCopiesAModelAndGivesNullForAMissingAsset() throws Exception {
        // The copy lands in the app's files directory under the given name, and its absolute path
        // is returned.
        String path = NativeInfoHandler.copyFileFromAssets("djembe_model_B.tflite", "djembe_model_B.tflite");
        assertEquals(new File(app.getFilesDir(), "djembe_model_B.tflite").getAbsolutePath(), path);
        // The first read of the asset, up to 64 bytes, is compared as text with the whole copied
        // file.
        byte[] asset = new byte[64];
        int n = app.getAssets().open("djembe_model_B.tflite").read(asset);
        assertEquals(new String(asset, 0, n), new String(Files.readAllBytes(new File(path).toPath())));
        // A missing asset gives null rather than an exception.
        assertNull(NativeInfoHandler.copyFileFromAssets("missing.tflite", "missing.tflite"));
    }

    @Test
    public void startCheckCurrentChannelAnswersTheScript() {
        NativeInfoHandler.startCheckCurrentChannel();
        // The handler answers synchronously with exactly one script call through the named
        // callback.
        assertEquals(Collections.singletonList(callback("checkCurrencyCodeCallback", "nth_tmp")), scripts());
    }

    @Test
    public void bluetoothAudioReachesTheScript() {
        // The headset's BluetoothClass is built through reflection with the audio/video major
        // class, so the handler treats it as an audio device.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.AUDIO_VIDEO)));
        // Three broadcasts follow: connect, disconnect, and adapter off. The main looper is then
        // idled so the receiver handles them before the checks below.
        NativeInfoHandler.listenerBluetoothConnect();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(headset).setConnected(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        // With the connect permission granted and a bonded, connected headset, the direct check
        // reports audio output on, which gives the fourth entry.
        NativeInfoHandler.checkBluetoothConnect();
        String on = "nativeOnConnectBluetoothOutputAudio(1);";
        String off = "nativeOnConnectBluetoothOutputAudio(0);";
        // Expected order: 1 on connect, 0 on disconnect, 0 when the adapter turns off, then 1 from
        // the direct check.
        assertEquals(List.of(on, off, off, on), scripts());
    }

    @Test
    public void clipboardBothWays() {
        // An empty clipboard reads as the empty string, not null.
        assertEquals("", NativeInfoHandler.getClipboardContent());
        assertTrue(NativeInfoHandler.copyToClipboard("drum"));
        assertEquals("drum", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("drum", NativeInfoHandler.getClipboardContent());
    }

    private String image() throws Exception {
        File file = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x4 PNG is enough, because the native graphics mode lets the save decode it.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void saveImageToAlbumReportsASaveAndAMissingFile() throws Exception {
        String path = image();
        // The first save succeeds and answers 1; the second names a file that does not exist and
        // answers 0, and both answers arrive in call order.
        NativeInfoHandler.saveImageToAlbum(path);
        NativeInfoHandler.saveImageToAlbum(new File(app.getFilesDir(), "none.png").getAbsolutePath());
        assertEquals(List.of(callback("saveImageToAlbumCallback", "1"), callback("saveImageToAlbumCallback", "0")), scripts());
        // The first broadcast is a media scan of the saved file's URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + path, scan.getDataString());
    }

    @Test
    public void albumAuthStatusAsksWithoutTheGrantAndAnswersWithIt() {
        // Without the storage grant the status is false and a request goes out under
        // REQUEST_WRITE_ALBUM; no callback is sent then, as the final list holds only one.
        assertFalse(NativeInfoHandler.albumAuthStatus());
        assertEquals(AppActivity.REQUEST_WRITE_ALBUM, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NativeInfoHandler.albumAuthStatus());
        assertEquals(List.of(callback("albumAuthCallback", "1")), scripts());
    }

    @Test
    public void beforeAndroid10ASaveWaitsForTheGrantArrivingThroughTheActivity() throws Exception {
        // SDK_INT is lowered to Android 9 so the older path, where saving waits for the storage
        // permission, is taken.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        NativeInfoHandler.saveImageToAlbum(image());
        assertEquals(AppActivity.REQUEST_WRITE_ALBUM, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial reaches the script only as albumAuthCallback 0, and the waiting save is not
        // performed.
        activity.onRequestPermissionsResult(AppActivity.REQUEST_WRITE_ALBUM, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(callback("albumAuthCallback", "0")), scripts());
        // A later grant sends albumAuthCallback 1 and then finishes the waiting save, whose result
        // follows as saveImageToAlbumCallback 1.
        activity.onRequestPermissionsResult(AppActivity.REQUEST_WRITE_ALBUM, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(callback("albumAuthCallback", "0"), callback("albumAuthCallback", "1"),
                callback("saveImageToAlbumCallback", "1")), scripts());
    }

    @Test
    public void trackMarketLogPointSendsNothingOutsideTheGoogleChannel() throws Exception {
        // Both the one-argument form and the form with a JSON argument are called; outside that
        // channel, neither may log anything under the tracker's tag.
        NativeInfoHandler.trackMarketLogPoint("app_launch");
        NativeInfoHandler.trackMarketLogPoint("pay74", "{\"price\":7.4,\"currency_code\":\"USD\"}");
        assertTrue(ShadowLog.getLogsForTag("Adjust").isEmpty());
    }
}
