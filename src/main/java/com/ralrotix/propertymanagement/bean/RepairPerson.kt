/*
 * Holds a repair worker's name, telephone and a nullable, reassignable url.
 */
package com.ralrotix.propertymanagement.bean

data class RepairPerson(
    val userName:String,
    val telephone:String,
    var url:String?
)
