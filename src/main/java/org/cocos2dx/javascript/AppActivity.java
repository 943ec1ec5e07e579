package org.cocos2dx.javascript;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.NativeInfoHandler;
import app.midi.MidiSoundPlayer;

import com.nornedor.audio.rt.AudioRtConnManagerInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's start: the engine activity, holding what the script-bridge handlers reach through it.
 */
public class AppActivity extends Cocos2dxActivity {
    public static final int REQUEST_WRITE_ALBUM = 1;
    /**
     * The splash view over the engine's view; haptic feedback is played through it.
     */
    public static ImageView sSplashBgImageView;
    private static AppActivity sAppActivity;

    public static AppActivity getAppActivity() {
        return sAppActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAppActivity = this;
        sSplashBgImageView = new ImageView(this);
        addContentView(sSplashBgImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Script calls can't pass a Context, so the drum samples are loaded here.
        MidiSoundPlayer.openSoundPool(this);
    }

    @Override
    protected void onDestroy() {
        MidiSoundPlayer.closeSoundPool();
        NativeInfoHandler.unregisterBluetoothConnect();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == REQUEST_WRITE_ALBUM) {
            NativeInfoHandler.albumAuthCallback(granted);
            if (granted) {
                // Finishes the save that waited for the grant.
                NativeInfoHandler.saveImage();
            }
        } else if (requestCode == AudioRtConnManagerInterface.PERMISSION_RECORD_AUDIO_REQUEST) {
            AudioRtConnManagerInterface.getInstance().onRecordAudioPermissionResult(granted);
        }
    }
}
