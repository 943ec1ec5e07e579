package app.wx;

import app.share.WechatShareManager;

import com.tencent.mm.opensdk.modelpay.PayReq;

/**
 * Sends pay requests to WeChat; the outcome comes back from WeChat, not from here.
 */
public class WechatPayManager {
    private static WechatPayManager sInstance;

    public static synchronized WechatPayManager getInstance() {
        if (sInstance == null) {
            sInstance = new WechatPayManager();
        }
        return sInstance;
    }

    /**
     * Only the prepay id reaches the app; partner id, nonce, time stamp and sign are not passed
     * to it, so the SDK refuses the request until they are.
     */
    public void payFromApp(String prepayId) {
        PayReq req = new PayReq();
        req.appId = WechatShareManager.APP_ID;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        WechatShareManager.getInstance().getApi().sendReq(req);
    }
}
