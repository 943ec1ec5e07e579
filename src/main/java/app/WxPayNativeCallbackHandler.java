/*
 * Tells the script layer a WeChat payment has finished by evaluating JsbManager.onPayFinished() on
 * the Cocos2d-x GL thread, not on the caller's thread.
 */
package app;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WxPayNativeCallbackHandler {

    private static final String TAG = WxPayNativeHandler.class.getSimpleName();

    public static void onPayFinished() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.d("onPayFinished:", "run");
                Cocos2dxJavascriptJavaBridge.evalString(String.format("JsbManager.onPayFinished();"));
            }
        });
    }
}
