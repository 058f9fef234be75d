package com.ralrotix.propertymanagement

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import cn.jpush.android.api.JPushInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haoge.easyandroid.EasyAndroid
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.VersionBean
import com.ralrotix.propertymanagement.util.DataChangeReceiver
import com.ralrotix.propertymanagement.util.NetWorkStateReceiver
import org.lzh.framework.updatepluginlib.UpdateConfig
import org.lzh.framework.updatepluginlib.base.UpdateParser
import org.lzh.framework.updatepluginlib.model.Update

/**
 * Sets up the libraries once per process and registers the two receivers that can only be
 * registered at runtime.
 */
class PMApplication : Application() {

    companion object {
        lateinit var instace: PMApplication
    }

    override fun onCreate() {
        super.onCreate()
        instace = this
        EasyAndroid.init(this)
        JPushInterface.init(this)
        // UserFragment's "check update" uses this global config: the check URL answers
        // BaseResult<VersionBean>, whose versionNum is the release's versionCode as text.
        UpdateConfig.getConfig()
            .init(this)
            .setUrl(CloudDao.VERSION_URL)
            .setUpdateParser(object : UpdateParser {
                override fun parse(response: String): Update {
                    val result: BaseResult<VersionBean> =
                        Gson().fromJson(response, object : TypeToken<BaseResult<VersionBean>>() {}.type)
                    val bean = result.data!!
                    val update = Update()
                    update.updateUrl = bean.url
                    // A versionNum that is no integer (e.g. "1.2.0") leaves versionCode 0 and is compared as
                    // a versionName.
                    update.versionCode = bean.versionNum.toIntOrNull() ?: 0
                    update.versionName = bean.versionNum
                    update.updateContent = bean.description
                    return update
                }
            })
        // Posts ConnectEvent on every connectivity change; BaseActivity subscribes.
        registerReceiver(NetWorkStateReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Once a minute; re-arms the weather location on the hour.
        registerReceiver(DataChangeReceiver(), IntentFilter(Intent.ACTION_TIME_TICK))
    }
}
