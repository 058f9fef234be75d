package com.ralrotix.propertymanagement.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class DataChangeReceiver : BroadcastReceiver() {

    /**
     * Re-arms LocationHolder on the tick that falls in the first minute of an hour.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        //当前时间正好是整点时，允许下一次定位结果再次发出
        if(System.currentTimeMillis() / (60*1000) % 60 ==0L){
            //判断时间到了就定位一次
            LocationHolder.isFirst = true
        }
    }

}
