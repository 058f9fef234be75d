/*
 * Pairs a village id with a list of repair type strings.
 */
package com.ralrotix.propertymanagement.bean

data class UpdateRepair(
    val repairTypeList: List<String>,
    val villageId: Int
)
