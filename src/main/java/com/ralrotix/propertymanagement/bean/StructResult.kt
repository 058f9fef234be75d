/*
 * Tags a BuildBean list with an integer type; not a data class, so instances compare by identity.
 */
package com.ralrotix.propertymanagement.bean

class StructResult(
    val type: Int,
    val result: List<BuildBean>
)
