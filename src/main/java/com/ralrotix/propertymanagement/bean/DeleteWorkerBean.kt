/*
 * Pairs a phone and a villageId, both stored as strings.
 */
package com.ralrotix.propertymanagement.bean

data class DeleteWorkerBean(val phone:String,
                            val villageId:String)
