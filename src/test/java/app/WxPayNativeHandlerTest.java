/*
 * Robolectric tests of the WeChat pay bridge. With no WeChat app present, the install check is
 * false and the SDK itself refuses a pay request. The pay-finished and share callbacks are each
 * checked to reach the script as fixed strings.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WxPayNativeHandlerTest {

    @Before
    public void start() {
        // Starting the activity sets the static AppActivity instance, which the share manager
        // needs when it first creates its API.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static List<String> scripts() {
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void weChatIsNotInstalledHereAndNoPaymentIsPretended() {
        assertFalse(WxPayNativeHandler.isWeChatInstalled());
        WxPayNativeHandler.payByWechat("wx_prepay_1");
        // The SDK refuses the request itself; nothing reports a payment to the script.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(l -> l.msg.equals("sendReq failed for wechat app signature check failed")));
        assertEquals(List.of(), scripts());
    }

    @Test
    public void payAndShareResultsReachTheScript() {
        WxPayNativeCallbackHandler.onPayFinished();
        NativeInfoHandler.shareWechatCallback();
        // Each callback maps to one fixed script string, and the strings arrive in call order.
        assertEquals(List.of("JsbManager.onPayFinished();", "nativeReceiverCallback(\"nativeShareCallback\");"), scripts());
    }
}
