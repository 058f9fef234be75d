package com.ralrotix.propertymanagement.ui.notice

/**
 * Request codes for picking and previewing photos. They are private to this file.
 */
private const val REQ_CHOOSE_PHOTO = 100
private const val REQ_PHOTO_PREVIEW = 200
