/*
 * Pairs an immutable integer resId with an immutable name string.
 */
package com.ralrotix.propertymanagement.bean

data class NavigationBean(val resId:Int,val name:String)
