/*
 * Stores the most recent JPushMessage for each kind of operation. Each on…Result call overwrites
 * its one field and ignores the context, so readers see only the latest result, and null before
 * the first one arrives.
 */
package com.ralrotix.propertymanagement.api.jpush

import android.content.Context
import cn.jpush.android.api.JPushMessage

/**
 * Keeps the last result of each JPush tag/alias/mobile-number operation, as handed on by
 * MyJPushMessageReceiver.
 */
class TagAliasOperatorHelper private constructor() {

    var lastTagResult: JPushMessage? = null
        private set

    var lastCheckTagResult: JPushMessage? = null
        private set

    var lastAliasResult: JPushMessage? = null
        private set

    var lastMobileNumberResult: JPushMessage? = null
        private set

    fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        lastTagResult = jPushMessage
    }

    fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        lastCheckTagResult = jPushMessage
    }

    fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        lastAliasResult = jPushMessage
    }

    fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        lastMobileNumberResult = jPushMessage
    }

    companion object {
        /**
         * Created eagerly with the companion, so every caller shares it; Java callers reach it
         * through the JvmStatic getter.
         */
        private val instance = TagAliasOperatorHelper()

        @JvmStatic
        fun getInstance(): TagAliasOperatorHelper = instance
    }
}
