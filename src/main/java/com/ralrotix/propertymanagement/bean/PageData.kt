/*
 * Holds one page of generic results; only content is var and nullable, so it can be replaced after
 * construction.
 */
package com.ralrotix.propertymanagement.bean

data class PageData<T>(
    val page: Int,
    val size: Int,
    val prevPage: Int,
    val nextPage: Int,
    val currentPageElements: Int,
    val totalPage: Int,
    val totalElements: Int,
    var content: List<T>?,
    val firstPage: Boolean,
    val lastPage: Boolean
)
