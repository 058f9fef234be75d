/*
 * One hotline entry; only telephone, name and the nullable service-type uuid are var, so only they
 * can be reassigned.
 */
package com.ralrotix.propertymanagement.bean

data class HotLineBean (val uuid:String,
                        var telephone:String,
                        var name:String,
                        val des:String,
                        val updatePerson:String,
                        val villageId:Int,
                        var convenienceServiceTypeUuid:String?)
