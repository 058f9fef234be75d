/*
 * Carries old and new phone numbers with role types and a village id.
 */
package com.ralrotix.propertymanagement.bean

data class UpdateWorkerBean(
    val newPhone: String,
    val oldPhone: String,
    val roleType: List<String>,
    val villageId: Int
)
