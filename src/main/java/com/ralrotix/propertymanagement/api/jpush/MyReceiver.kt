/*
 * Handles JPush broadcast intents by their action string. Every received bundle is logged, a
 * "propertySay" notification posts a MainEvent, and opening such a notification starts
 * MainActivity and posts a second MainEvent shortly afterwards. Any exception in onReceive, such
 * as a null bundle or unparsable extras, is caught with no further action, so handling of that
 * broadcast simply stops.
 */
package com.ralrotix.propertymanagement.api.jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils

import com.haoge.easyandroid.easy.EasyLog
import com.ralrotix.propertymanagement.bean.event.MainEvent
import com.ralrotix.propertymanagement.ui.MainActivity

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "JIGUANG-MyReceiver"

class MyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            val bundle = intent.extras
            // The bundle is forced non-null here, so an intent without extras throws, is caught
            // below, and no branch runs.
            EasyLog.DEFAULT.e(TAG, "[MyReceiver] onReceive - " + intent.action + ", extras: " + printBundle(bundle!!))

            if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
                bundle.getString("cn.jpush.android.REGISTRATION_ID")

            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
                EasyLog.DEFAULT.e(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE")!!)
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
                val extra = bundle.getString("cn.jpush.android.EXTRA")
                // JSONObject throws if EXTRA is absent or not valid JSON, and getString throws if
                // there is no "type" key; in both cases the catch ends handling without posting an
                // event.
                val extraJson = JSONObject(extra)
                if (extraJson.getString("type") == "propertySay") {
                    // A received notification posts MainEvent(0, "0"), while an opened one posts
                    // MainEvent(0, "2") below.
                    EventBus.getDefault().post(MainEvent(0, "0"))
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
                EasyLog.DEFAULT.e(TAG, "[MyReceiver] 用户点击打开了通知")
                val extra = bundle.getString("cn.jpush.android.EXTRA")
                val extraJson = JSONObject(extra)

                if (extraJson.getString("type") == "propertySay") {
                    // NEW_TASK is set because a receiver's context is not an activity.
                    val mainIntent = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mainIntent.putExtra("index", 2)
                    context.startActivity(mainIntent)
                    // The second event is posted 200 ms later through a Handler on the current
                    // thread's looper, after startActivity has already been issued.
                    Handler().postDelayed({ EventBus.getDefault().post(MainEvent(0, "2")) }, 200)
                }
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK" == intent.action) {

            } else if ("cn.jpush.android.intent.CONNECTION" == intent.action) {
                intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false)
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Builds one line per bundle key. NOTIFICATION_ID is read as an int, CONNECTION_CHANGE as a
     * boolean and other keys as strings, while EXTRA is expanded into one line per JSON field. For
     * example, EXTRA {"type":"propertySay"} gives "key:cn.jpush.android.EXTRA, value: [type -
     * propertySay]".
     */
    private fun printBundle(bundle: Bundle): String {
        val sb = StringBuilder()
        for (key in bundle.keySet()) {
            if (key == "cn.jpush.android.NOTIFICATION_ID") {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key))
            } else if (key == "cn.jpush.android.CONNECTION_CHANGE") {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key))
            } else if (key == "cn.jpush.android.EXTRA") {
                // An empty or absent EXTRA adds no line, and continue moves on to the next key.
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    EasyLog.DEFAULT.d(TAG, "This message has no Extra data")
                    continue
                }

                try {
                    val json = JSONObject(bundle.getString("cn.jpush.android.EXTRA"))
                    val keys = json.keys()

                    while (keys.hasNext()) {
                        val myKey = keys.next()
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]")
                    }
                } catch (e: JSONException) {
                    // A JSON error is only logged, so the remaining keys are still printed.
                    EasyLog.DEFAULT.e(TAG, "Get message extra JSON error!")
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key))
            }
        }
        return sb.toString()
    }
}
