/*
 * Starts an AMap location client as soon as it is constructed, asking for high-accuracy fixes with
 * addresses every 5000 ms. Each successful fix is checked against the shared companion flag
 * isFirst. It is posted on the default EventBus as a HomeEvent carrying the area code only while
 * that flag is set. Posting clears the flag, and DataChangeReceiver sets it back to true, so fixes
 * are posted again only after such a reset. Failed fixes are only logged.
 */
package com.ralrotix.propertymanagement.util

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.haoge.easyandroid.easy.EasyLog
import com.ralrotix.propertymanagement.bean.event.HomeEvent
import org.greenrobot.eventbus.EventBus

class LocationHolder(val context: Context) : AMapLocationListener{
    companion object {

        /**
         * Shared by all instances and starts true, so the first successful fix after startup is
         * posted.
         */
        @JvmStatic
        var isFirst = true
    }
    init {
        val mLocationClient = AMapLocationClient(context)
        //声明mLocationOption对象
        val mLocationOption: AMapLocationClientOption
        //设置定位监听
        mLocationClient.setLocationListener(this)
        //初始化定位参数
        mLocationOption = AMapLocationClientOption()
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        //设置是否返回地址信息
        mLocationOption.setNeedAddress(true)
        //设置是否只定位一次
        mLocationOption.setOnceLocation(false)
        //设置是否强制刷新WIFI
        mLocationOption.setWifiActiveScan(true)
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(true)
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(5000)
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption)
        //启动定位
        mLocationClient.startLocation()
    }
    override fun onLocationChanged(location: AMapLocation?) {
        if(location != null){
            if(location.errorCode == 0){
                // The flag is cleared before posting, so later fixes are dropped until something
                // sets isFirst to true again.
                if(isFirst){
                    isFirst = false
                    EventBus.getDefault().post(HomeEvent(0,location.adCode,""))

                }

                //定位成功

            }else{
                // A non-zero error code leaves isFirst unchanged, so the next successful fix can
                // still be posted.
                EasyLog.DEFAULT.e("定位异常：${location.errorInfo}")
            }

        }

    }


}
