package com.ralrotix.propertymanagement.ui.notice

/**
 * Request code for NoticeDetailsActivity. The result is delivered to the host activity.
 */
const val REQ_NOTICE_DETAILS = 200
