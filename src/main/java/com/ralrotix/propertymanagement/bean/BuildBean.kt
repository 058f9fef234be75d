/*
 * Holds one building entry: a description text and a string identifier.
 */
package com.ralrotix.propertymanagement.bean

class BuildBean(val des: String, val id: String)
