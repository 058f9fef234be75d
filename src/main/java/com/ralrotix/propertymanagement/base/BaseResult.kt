package com.ralrotix.propertymanagement.base

import com.google.gson.Gson
import retrofit2.Response

/**
 * Response envelope. Only data is nullable.
 */
open class BaseResult<T>(var message : String, var data: T?, var error:String)

/**
 * The text to show for a non-200 reply: the error of its BaseResult error body, or the status,
 * such as "502 Bad Gateway", when the body is not one.
 */
fun Response<*>.errorText(): String =
    runCatching { Gson().fromJson(errorBody()!!.string(), BaseResult::class.java) }.getOrNull()?.error ?: "${code()} ${message()}"
