/*
 * Launches the real AppActivity under Robolectric before each test and judges the app by what it
 * emits: log lines per tag, toasts, and the script calls the bridge logs. The token-login tests
 * start WxApiServer on port 443 and send the app an intent carrying WeChat tokens. They then poll
 * the bridge's log until the background request's result arrives.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.MkFramework.Umeng.Umeng;
import org.cocos2dx.javascript.MkFramework.qq.QqFactory;
import org.cocos2dx.javascript.MkFramework.wxapi.WXEntryActivity;
import org.cocos2dx.javascript.MkFramework.wxapi.WXFactory;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import weixin.WxApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private ActivityController<AppActivity> app;

    /** Launches the app as Android does: the manifest's launcher activity. */
    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        app = Robolectric.buildActivity(AppActivity.class, launch).setup();
    }

    private static List<String> logs(String tag) {
        // Idling the main looper first runs posted work, such as runOnGLThread tasks and handler
        // messages, so their log lines are present before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> script() {
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    @Test
    public void startsTheActivityAndItsSdks() {
        assertEquals("com.example.game", app.get().getPackageName());
        assertSame(app.get(), AppActivity.getInstance());
        assertTrue(UMConfigure.getInitStatus());
        // One WeChat registration happens at launch; the refresh test counts up from this.
        assertEquals(1, registrations());
    }

    @Test
    public void postEventLogsTheEventAndHandsItToUmeng() {
        HashMap<String, Object> value = new HashMap<>();
        value.put("level", 3);
        Umeng.postEvent("win", value);
        // Umeng logs the event name and then the map's toString.
        assertEquals(List.of("win", "{level=3}"), logs("ExampleGame_Umeng"));
    }

    @Test
    public void qqLoginSignsInOnceWhileTheSessionIsValid() {
        QqFactory.getInstance().login();
        // The second call finds the session valid and does not sign in again, so only one openid
        // line is logged.
        QqFactory.getInstance().login();
        List<String> logged = logs("ExampleGame_QqFactory");
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).matches("openid=\\w+"));
    }

    private static long registrations() {
        return logs("MicroMsg.SDK.WXApiImplV10").stream().filter(m -> m.startsWith("register app")).count();
    }

    @Test
    public void registersWithWeChatAgainOnItsRefreshBroadcast() {
        assertEquals(1, registrations());
        app.get().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        assertEquals(2, registrations());
    }

    @Test
    public void wxLoginSendsTheAuthRequestToWeChat() {
        WXFactory.getInstance().wxLogin();
        // The SDK's "signature check failed" log line proves that the auth request got as far as
        // sendReq.
        assertTrue(logs("MicroMsg.SDK.WXApiImplV10").contains("sendReq failed for wechat app signature check failed"));
    }

    @Test
    public void weChatsAnswerReachesTheScriptEscaped() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // After escaping, a'b\c, newline, d becomes a\'b\\c\nd inside the quoted call.
        resp.code = "a'b\\c\nd";
        entry.onResp(resp);
        // A response without a code reaches the script as the text null.
        entry.onResp(new SendAuth.Resp());
        assertEquals(List.of("mk.op.wxLoginCallback('a\\'b\\\\c\\nd')", "mk.op.wxLoginCallback('null')"), script());
    }

    private static Intent tokens(String accessToken) {
        // These are the extras the token login reads. The server accepts openid o1 and refresh
        // token r1.
        return new Intent().putExtra("openId", "o1").putExtra("accessToken", accessToken)
                .putExtra("refreshToken", "r1").putExtra("scope", "snsapi_userinfo");
    }

    /** Starts WeChat's API stand-in, hands the app the intent and returns what the script receives. */
    private List<String> tokenLogin(Intent intent, String nickname) throws Exception {
        JSONObject account = new JSONObject().put("openid", "o1").put("unionid", "u1").put("nickname", nickname)
                .put("sex", 1).put("province", "广东").put("city", "深圳").put("country", "CN")
                .put("headimgurl", "https://example.com/a.png");
        // The server starts with access token a1 and refresh token r1, and it holds port 443 until
        // stop.
        WxApiServer server = new WxApiServer(account, "a1", "r1");
        try {
            app.newIntent(intent);
            // The requests run on a background thread, so this polls up to 100 times at 50 ms,
            // five seconds in all, for the first script call.
            for (int i = 0; i < 100 && script().isEmpty(); i++) {
                Thread.sleep(50);
            }
            return script();
        } finally {
            // Frees port 443 even when the login fails, so the next test can bind it.
            server.stop();
        }
    }

    @Test
    public void tokenLoginHandsTheUserToTheScript() throws Exception {
        String call = tokenLogin(tokens("a1"), "小明").get(0);
        assertTrue(call, call.startsWith("mk.op.loginCallback('{"));
        // The user's id is weixin_ followed by the unionid u1.
        assertTrue(call, call.contains("\"id\":\"weixin_u1\"") && call.contains("\"name\":\"小明\""));
    }

    @Test
    public void nicknameOfGb2312LettersIsNotGarbled() throws Exception {
        assertTrue(tokenLogin(tokens("a1"), "谨").get(0).contains("\"name\":\"谨\""));
    }

    @Test
    public void refusedRefreshShowsTheToast() throws Exception {
        // The server refuses the expired token, and r0 doesn't match its r1, so the refresh fails
        // too. The result is no script call, only the toast.
        assertEquals(List.of(), tokenLogin(tokens("expired").putExtra("refreshToken", "r0"), "小明"));
        assertEquals("请先获取code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedTokenIsRefreshedBeforeTheUserIsFetched() throws Exception {
        // The server refuses expired, the refresh with r1 issues a new token, and user info is
        // then fetched with that token.
        assertTrue(tokenLogin(tokens("expired"), "小明").get(0).contains("\"id\":\"weixin_u1\""));
        assertTrue(logs(WXFactory.TAG).contains("REFRESH_TOKEN"));
    }

    @Test
    public void withoutTokensOnlyTheToastShows() throws Exception {
        assertEquals(List.of(), tokenLogin(new Intent().putExtra("openId", "o1"), "小明"));
        assertEquals("请先获取code", ShadowToast.getTextOfLatestToast());
    }
}
