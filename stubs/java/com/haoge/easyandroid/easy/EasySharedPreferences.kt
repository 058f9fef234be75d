// Stand-in for EasyAndroid's EasySharedPreferences (com.haoge.easyandroid.easy), written from this app's calls.
package com.haoge.easyandroid.easy

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.haoge.easyandroid.EasyAndroid
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Keeps one instance per [PreferenceSupport] class, backed by a SharedPreferences file named by the
 * class's [PreferenceRename] value (or its simple name). Each field not marked [PreferenceIgnore] is
 * one key: the field name, or the field's [PreferenceRename] value. Int, Long, Float, Boolean and
 * String are stored natively; any other type is stored as Gson JSON.
 */
class EasySharedPreferences private constructor(clazz: Class<out PreferenceSupport>, context: Context) {

    private val prefs: SharedPreferences
    private val fields = LinkedHashMap<String, Field>()
    val entity: PreferenceSupport = clazz.getDeclaredConstructor().newInstance()

    init {
        val rename = clazz.getAnnotation(PreferenceRename::class.java)
        val name = if (rename == null || rename.value.isEmpty()) clazz.simpleName else rename.value
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

        var type: Class<*>? = clazz
        while (type != null && type != PreferenceSupport::class.java) {
            for (field in type.declaredFields) {
                val modifiers = field.modifiers
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic) continue
                if (field.isAnnotationPresent(PreferenceIgnore::class.java)) continue
                val fieldRename = field.getAnnotation(PreferenceRename::class.java)
                val key = if (fieldRename == null || fieldRename.value.isEmpty()) field.name else fieldRename.value
                if (fields.containsKey(key)) continue
                field.isAccessible = true
                fields[key] = field
            }
            type = type.superclass
        }
        read(entity)
    }

    /** Copies every stored value into the bean; keys never written leave the field's default. */
    private fun read(bean: Any) {
        for ((key, field) in fields) {
            if (!prefs.contains(key)) continue
            val value: Any? = when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> prefs.getInt(key, 0)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> prefs.getLong(key, 0L)
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> prefs.getFloat(key, 0f)
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> prefs.getBoolean(key, false)
                String::class.java -> prefs.getString(key, null)
                else -> gson.fromJson<Any>(prefs.getString(key, null), field.genericType)
            }
            field.set(bean, value)
        }
    }

    /** Writes every field of the bean; a null value removes its key. */
    private fun write(bean: Any) {
        val editor = prefs.edit()
        for ((key, field) in fields) {
            val value = field.get(bean)
            if (value == null) {
                editor.remove(key)
                continue
            }
            when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> editor.putInt(key, value as Int)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> editor.putLong(key, value as Long)
                Float::class.javaPrimitiveType, Float::class.javaObjectType -> editor.putFloat(key, value as Float)
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> editor.putBoolean(key, value as Boolean)
                String::class.java -> editor.putString(key, value as String)
                else -> editor.putString(key, gson.toJson(value))
            }
        }
        editor.apply()
    }

    companion object {
        private val gson = Gson()
        private val containers = HashMap<Class<*>, EasySharedPreferences>()
        private var containersContext: Context? = null

        private fun container(clazz: Class<out PreferenceSupport>): EasySharedPreferences {
            val context = EasyAndroid.getApplicationContext()
            // A new application context (a new process or test) starts with a fresh cache.
            if (context !== containersContext) {
                containers.clear()
                containersContext = context
            }
            return containers.getOrPut(clazz) { EasySharedPreferences(clazz, context) }
        }

        /** Returns the single stored instance of [clazz], read from its SharedPreferences file on first use. */
        @JvmStatic
        fun <T : PreferenceSupport> load(clazz: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return container(clazz).entity as T
        }

        inline fun <reified T : PreferenceSupport> load(): T = load(T::class.java)

        internal fun save(bean: PreferenceSupport) {
            val container = container(bean.javaClass)
            container.write(bean)
            // A bean that is not the cached instance (e.g. one built by Gson) also refreshes the
            // cached instance, so the next load sees what was just written.
            if (container.entity !== bean) {
                container.read(container.entity)
            }
        }
    }
}
