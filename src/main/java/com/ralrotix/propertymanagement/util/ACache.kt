/*
 * Persists string values as plain files, one per key, in an ACache directory under the app cache;
 * each get call creates that directory and returns a new instance.
 */
package com.ralrotix.propertymanagement.util

import android.content.Context
import java.io.File

/**
 * Small string cache: one file per key under cacheDir/ACache.
 */
class ACache private constructor(private val dir: File) {

    fun put(key: String, value: String) {
        File(dir, key).writeText(value)
    }

    companion object {
        @JvmStatic
        fun get(context: Context?): ACache {
            val dir = File(context!!.cacheDir, "ACache")
            dir.mkdirs()
            return ACache(dir)
        }
    }
}
