/*
 * Forwards a received MIDI pitch and velocity to the Cocos2d-x JavaScript layer by posting to the
 * GL thread, which logs the values and evaluates a script call.
 */
package com.nornedor.audio.rt.natives;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeJsClass {

    public static void onReceiveMidi(int pitch, int velocity) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d("onReceiveMidi:",Integer.toString(pitch) + Integer.toString(velocity));
                // %d formats both ints, so 60 and 100 give JSBManager.onReceiveMidiData(60,100);
                String command = String.format("JSBManager.onReceiveMidiData(%d,%d);", pitch, velocity);
                Cocos2dxJavascriptJavaBridge.evalString(command);
            }
        });

    }
}
