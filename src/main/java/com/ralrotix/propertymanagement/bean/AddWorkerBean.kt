/*
 * Request data for adding a worker: phone, role types and village id.
 */
package com.ralrotix.propertymanagement.bean

class AddWorkerBean(val phone: String, val roleType: List<String>, val villageId: Int)
