/*
 * Turns each connectivity broadcast into a ConnectEvent on the default EventBus, reading the
 * connected state fresh from ConnectivityManager rather than from the intent.
 */
package com.ralrotix.propertymanagement.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.ralrotix.propertymanagement.bean.event.ConnectEvent
import org.greenrobot.eventbus.EventBus

/**
 * Registered at runtime for CONNECTIVITY_ACTION (PMApplication). Each change posts
 * ConnectEvent(connected) to the activities.
 */
class NetWorkStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        EventBus.getDefault().post(ConnectEvent(isConnected(context)))
    }

    companion object {
        @JvmStatic
        fun isConnected(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, activeNetworkInfo is null, and the == true comparison turns
            // that into false.
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
