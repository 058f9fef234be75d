/*
 * Carries a single name string as an immutable data class value.
 */
package com.ralrotix.propertymanagement.bean

data class PropertyRepairVo(
    val name: String
)
