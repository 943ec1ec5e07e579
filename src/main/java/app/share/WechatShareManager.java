package app.share;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;

/**
 * Holds the app's WeChat API, registered under the app id.
 */
public class WechatShareManager {
    // Placeholder: the app's real WeChat app id is not part of this repository.
    public static final String APP_ID = "wx_app_id_placeholder";
    private static WechatShareManager sInstance;
    private final IWXAPI api;

    private WechatShareManager() {
        api = WXAPIFactory.createWXAPI(AppActivity.getAppActivity().getApplicationContext(), APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static synchronized WechatShareManager getInstance() {
        if (sInstance == null) {
            sInstance = new WechatShareManager();
        }
        return sInstance;
    }

    public IWXAPI getApi() {
        return api;
    }
}
