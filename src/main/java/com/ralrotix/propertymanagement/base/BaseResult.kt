package com.ralrotix.propertymanagement.base

/**
 * Response envelope. Only data is nullable.
 */
open class BaseResult<T>(var message : String, var data: T?, var error:String)
