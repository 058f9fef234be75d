/*
 * Generic response holding a status code, a message and a typed result.
 */
package com.ralrotix.propertymanagement.base

class LotResult<T>(val code: Int, val msg: String, val result: T)
