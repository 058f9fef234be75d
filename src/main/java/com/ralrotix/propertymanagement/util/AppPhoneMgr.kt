package com.ralrotix.propertymanagement.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * Device and app facts.
 */
class AppPhoneMgr private constructor() {

    /**
     * versionName of this app's package.
     */
    fun getVersionName(context: Context?): String {
        val ctx = context!!
        return ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    }

    /**
     * Device id sent to the server (image captcha, SMS code, login). ANDROID_ID needs no
     * permission.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    companion object {
        private val instance = AppPhoneMgr()

        @JvmStatic
        fun getInstance(): AppPhoneMgr = instance
    }
}
