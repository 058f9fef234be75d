/*
 * Data holder for an image: an optional path plus its URL.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.beans

data class UrlBean(
    val imgPath: String?,
    //图片url链接
    val url: String
)
