/*
 * Pairs a repair UUID string with a reply string, both immutable.
 */
package com.ralrotix.propertymanagement.bean

data class RepairFinshed(
    val repairUuid: String,
    val reply: String
)
