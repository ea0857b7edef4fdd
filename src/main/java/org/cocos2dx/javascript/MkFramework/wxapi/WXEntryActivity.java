/*
 * Receives WeChat's answer to a login, passes the login code on to WXFactory and closes itself.
 */
package org.cocos2dx.javascript.MkFramework.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity (as <application id>.wxapi.WXEntryActivity) with its answer.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // false means the intent was not WeChat's, so the activity closes at once. true means
        // WeChat's SDK calls onReq or onResp.
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * A login's code goes to the script; a refused login has no code.
     */
    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            WXFactory.getInstance().nativeWxLoginCallback(((SendAuth.Resp) resp).code);
        }
        // Closes after every answer, whatever its type, so the activity never stays open once
        // WeChat has replied.
        finish();
    }
}
