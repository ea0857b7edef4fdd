/*
 * Drives WeChat login. init registers the app with the WeChat SDK, wxLogin sends an authorization
 * request, and nativeWxLoginCallback forwards a received code to the JavaScript side. onNewIntent
 * takes an openid and tokens from an intent and starts a chain of web API calls whose replies
 * reach WxHandler by message code: 2 checks the token, 3 refreshes it and 4 fetches the user
 * profile. The tokens live in static fields shared by onNewIntent and the handler, and the profile
 * step ends by passing a User built from the reply to MkHelper.nativeLoginCallback.
 */
package org.cocos2dx.javascript.MkFramework.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.MkFramework.MkHelper;
import org.cocos2dx.javascript.MkFramework.Utils.NetworkUtil;
import org.cocos2dx.javascript.MkFramework.Utils.User;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WXFactory {

    /**
     * Singleton reached through getInstance; the handler also reads its mContext when it shows a
     * toast.
     */
    public static WXFactory gThis = null;
    private Context mContext = null;
    /**
     * Static so that the static WxHandler can pass itself to the next request; init sets it, so
     * init must run before onNewIntent.
     */
    private static Handler handler = null;
    private IWXAPI api = null;
    public static String TAG = "ExampleGame.WXFactory";
    /**
     * Login state that onNewIntent writes and the refresh step in the handler overwrites; being
     * static, the instance and the static handler share one copy.
     */
    private static String user_openId = null;
    private static String accessToken = null;
    private static String refreshToken = null;
    private static String scope = null;

    public static WXFactory getInstance() {
        if (WXFactory.gThis == null) {
            WXFactory.gThis = new WXFactory();
        }
        return WXFactory.gThis;
    }

    /**
     * Must be called before wxLogin, because it creates both the handler and the IWXAPI instance
     * that later calls use.
     */
    public void init(Context context) {
        mContext = context;
        handler = new WxHandler();

        regToWx();
    }

    public void regToWx() {
        if (mContext == null) {
            Log.e(TAG, "请先初始化");
        }
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);

        // 将应用的appId注册到微信
        api.registerApp("YOUR_WX_APP_ID");

        //建议动态监听微信启动广播进行注册到微信
        mContext.registerReceiver(new BroadcastReceiver() {

            // Registers the app id again each time WeChat broadcasts its refresh action.
            @Override
            public void onReceive(Context context, Intent intent) {

                // 将该app注册到微信
                api.registerApp("YOUR_WX_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    public void wxLogin(){
        Log.v(TAG, "wxLogin");
        final SendAuth.Req req = new SendAuth.Req();
        // Asks for the scope that allows reading the user's profile; state is sent as a fixed
        // value.
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    public void onNewIntent(Intent intent){
        // Any extra may be absent; its field then becomes null, and the token check below is
        // skipped.
        user_openId = intent.getStringExtra("openId");
        accessToken = intent.getStringExtra("accessToken");
        refreshToken = intent.getStringExtra("refreshToken");
        scope = intent.getStringExtra("scope");
        // Tokens are masked in the log, so the log shows only whether each one is present.
        Log.v(TAG, "user_openId=" + user_openId +
                ", accessToken=" + (accessToken != null ? "***" : null) +
                ", refreshToken=" + (refreshToken != null ? "***" : null) +
                ", scope=" + scope
        );

        // The sns/auth check needs both the token and the openid; its reply comes back as message
        // 2.
        if (accessToken != null && user_openId != null){
            String url = "https://api.weixin.qq.com/sns/auth?" +
                    String.format("access_token=%s&openid=%s", accessToken, user_openId);
            NetworkUtil.sendWxAPI(handler, url, 2);
        }else{
            Toast.makeText(mContext, "请先获取code", Toast.LENGTH_LONG).show();
        }
    }

    public void nativeWxLoginCallback(String code){
        Log.v(TAG, "nativeWxLoginCallback");

        // escape the code so it stays inside the JS string literal
        final String escapedCode = MkHelper.escapeForJs(code);
        // The JavaScript engine is driven from the GL thread, so evalString is posted there rather
        // than run on the caller's thread.
        AppActivity.getInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("mk.op.wxLoginCallback('"+escapedCode+"')");
            }
        });
    }

    /**
     * Returns the first listed charset in which the string survives an encode and decode round
     * trip, or an empty string if none does. ISO-8859-1 comes first, so a body read byte for byte
     * gives back its UTF-8 bytes, and UTF-8 next, so text already decoded stays as it is.
     */
    private static String getEncoding(String info)  {

        String encode = "";

        // 用字符串数组的方式存储多种编码格式

        String[] encodes = {"ISO-8859-1","UTF-8","GB2312","GBK","Big5","UTF-16LE","Shift_JIS","EUC-JP"};

        for (int i = 0; i < encodes.length; i++) {

            try {

                // A charset that cannot represent a character replaces it when encoding, so the
                // decoded string differs and the test fails: "中" fails under ISO-8859-1 and passes
                // under UTF-8. An unknown charset name throws, and the loop moves on to the next
                // name.
                if (info.equals(new String(info.getBytes(encodes[i]),encodes[i]))) {
                    encode = encodes[i];
                    break;

                }

            } catch (java.lang.Exception ex) {
                // encoding not usable here, try the next one
            }
        }

        return encode;

    }

    /**
     * Receives the replies to the WeChat web API calls; each reply body is read from the bundle
     * key "result", and msg.what tells which call it answers.
     */
    private static class WxHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();
            switch (msg.what){
                // Reply to the refresh call: the new tokens replace the stored ones, and the
                // profile is fetched with them. A reply without these keys throws JSONException
                // and shows a toast instead.
                case 3:
                    Log.v(TAG, "REFRESH_TOKEN");
                    try{
                        JSONObject object = new JSONObject(bundle.getString("result"));
                        user_openId = object.getString("openid");
                        accessToken = object.getString("access_token");
                        refreshToken = object.getString("refresh_token");
                        scope = object.getString("scope");

                        String url = "https://api.weixin.qq.com/sns/userinfo?" +
                                String.format("access_token=%s&openid=%s", accessToken, user_openId);
                        NetworkUtil.sendWxAPI(handler, url, 4);
                    }catch (JSONException e){
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(gThis.mContext, "请先获取code", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    Log.v(TAG, "check_token");
                    try {
                        JSONObject object = new JSONObject(bundle.getString("result"));
                        // getInt throws if the reply has no errcode, and the catch then ends the
                        // chain with only a log entry.
                        int errcode = object.getInt("errcode");
                        if (errcode == 0){// 'ok'
                            String url = "https://api.weixin.qq.com/sns/userinfo?" +
                                    String.format("access_token=%s&openid=%s", accessToken, user_openId);
                            NetworkUtil.sendWxAPI(handler, url, 4);
                        }else{
                            String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?" +
                                    String.format("appid=%s&grant_type=refresh_token&refresh_token=%s",
                                            "YOUR_WX_APP_ID", refreshToken);
                            NetworkUtil.sendWxAPI(handler, url, 3);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    break;
                case 4:
                    Log.v(TAG, "GET_INFO");
                    try {
                        String userinfo = bundle.getString("result").trim();

                        Log.v(TAG, "mk.op.wxLoginCallback('"+userinfo+"')");
                        JSONObject info = new JSONObject(userinfo);
                        // detect the nickname's encoding so it can be re-decoded as utf-8
                        String fromCode = getEncoding(info.getString("nickname"));

                        HashMap account_info = new HashMap();
                        account_info.put("headimgurl", info.getString("headimgurl"));
                        account_info.put("nickname", new String (info.getString("nickname").getBytes(fromCode), "utf-8"));
                        account_info.put("sex", info.getString("sex"));
                        account_info.put("province", info.getString("province"));
                        account_info.put("city", info.getString("city"));
                        account_info.put("country", info.getString("country"));
                        account_info.put("openid", info.getString("openid"));
                        // getString throws if any of these keys is missing, so a profile without a
                        // unionid ends the login with only a log entry.
                        account_info.put("unionid", info.getString("unionid"));

                        User user = new User();
                        // The user id is the unionid prefixed with "weixin_", and the nickname is
                        // decoded the same way as in the map.
                        user.setData("weixin_"+info.getString("unionid"), new String (info.getString("nickname").getBytes(fromCode), "utf-8"), "", account_info);
                        MkHelper.nativeLoginCallback(user.toString());

                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    catch (UnsupportedEncodingException e2){
                        Log.e(TAG, e2.getMessage());
                    }
                    break;
                default:
                    break;
            }


        }
    }
}
