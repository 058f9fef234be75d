/*
 * Holds a user's name, telephone, nullable url and role lists.
 */
package com.ralrotix.propertymanagement.bean

data class WorkRoleBean(
    val userName: String,
    val telephone: String,
    val url: String?,
    val roleName: List<String>,
    val roleAndRepairVoList: List<RoleAndRepairVo>
)
