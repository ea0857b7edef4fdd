/*
 * Hosts the game's Cocos2d-x activity. On creation it becomes the shared instance reached through
 * getInstance, then starts the WeChat and QQ factories and Umeng. Every later intent goes to the
 * WeChat factory.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.umeng.commonsdk.UMConfigure;

import org.cocos2dx.javascript.MkFramework.qq.QqFactory;
import org.cocos2dx.javascript.MkFramework.wxapi.WXFactory;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private static AppActivity instance = null;

    public static AppActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance gives null until this line runs, so callers need onCreate to have happened
        // first.
        instance = this;
        WXFactory.getInstance().init(this);
        QqFactory.getInstance().init(this);
        // MobclickAgent drops events until Umeng's SDK is started
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", "Umeng");
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", "Umeng", UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WXFactory.getInstance().onNewIntent(intent);
    }
}
