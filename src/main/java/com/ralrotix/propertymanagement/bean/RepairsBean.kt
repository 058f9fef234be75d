/*
 * Carries one repair record with its status, content, contact, worker details, times and scores.
 */
package com.ralrotix.propertymanagement.bean

/**
 * Only status is reassignable and only imagePath is nullable; the score, assessment and village
 * fields are typed Any, so callers must cast them before use.
 */
data class RepairsBean(
        var status: String,
        val content: String,
        val imagePath: String?,
        val reply: String,
        val assessContent: Any,
        val speedScore: Any,
        val qualityScore: Any,
        val attitudeScore: Any,
        val totalScore: Any,
        val contactName: String,
        val contactPhone: String,
        val createTime: Long,
        val receiveTime: Long,
        val finishTime: Long,
        val assessTime: Any,
        val uuid: String,
        val address: String,
        val propertyRepairName: String,
        val propertyWorkerTelephone: String,
        val propertyWorkerName: String,
        val propertyVillageName: Any
)
