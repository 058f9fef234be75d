/*
 * Immutable holder of a real name and an ID card number.
 */
package com.ralrotix.propertymanagement.bean

data class Certification(val realName: String, val idCardNum: String)
