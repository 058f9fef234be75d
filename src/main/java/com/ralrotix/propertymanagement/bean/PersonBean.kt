/*
 * Holds an integer id and a username string as one immutable value.
 */
package com.ralrotix.propertymanagement.bean

data class PersonBean(
    val id: Int,
    val username: String
)
