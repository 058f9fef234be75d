/*
 * Pairs the old and new password strings as one immutable value.
 */
package com.ralrotix.propertymanagement.bean

data class PasswordData(
    val oldPassword: String,
    val newPassword: String
)
