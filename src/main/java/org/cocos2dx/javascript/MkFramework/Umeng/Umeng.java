/*
 * Logs an analytics event name and its parameter map, then reports both to Umeng's MobclickAgent
 * with the single AppActivity instance as context.
 */
package org.cocos2dx.javascript.MkFramework.Umeng;

import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class Umeng {

  public static void postEvent(String event, Map value) {
    Log.v("ExampleGame_Umeng", event);
    Log.v("ExampleGame_Umeng", value.toString());
    MobclickAgent.onEventObject(AppActivity.getInstance(), event, value);
  }
}
