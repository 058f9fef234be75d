/*
 * Groups a role's type and name with its repair list, which may be null.
 */
package com.ralrotix.propertymanagement.bean

data class RoleAndRepairVo(
    val type: String,
    val name: String,
    val propertyRepairVoList: List<PropertyRepairVo>?
)
