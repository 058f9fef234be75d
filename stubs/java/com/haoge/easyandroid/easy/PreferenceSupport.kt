// Stand-in for EasyAndroid's PreferenceSupport (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy

/**
 * Base class of the beans kept by [EasySharedPreferences]. It has no fields of its own, so Gson
 * serialises subclasses exactly as declared.
 */
abstract class PreferenceSupport {

    /** Writes every stored field of this bean into its SharedPreferences file. */
    fun apply() {
        EasySharedPreferences.save(this)
    }
}
