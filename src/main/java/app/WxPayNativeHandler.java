/*
 * Static entry points for the script layer: starts a WeChat payment from a prepay id through the
 * WechatPayManager singleton, and checks whether the WeChat app is installed.
 */
package app;

import android.util.Log;

import app.share.WechatShareManager;
import app.wx.WechatPayManager;

public class WxPayNativeHandler {

    private static final String TAG = "WxPayNativeHandler";

    // 使用 prepayid 发起微信支付
    public static void payByWechat(String prepayId) {
        Log.d(TAG, "payByWechat prepayid :" + prepayId);
        WechatPayManager.getInstance().payFromApp(prepayId);
    }

    public static boolean isWeChatInstalled() {
        // The install check goes through the API object held by the share manager.
        return WechatShareManager.getInstance().getApi().isWXAppInstalled();
    }

}
