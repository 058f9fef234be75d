/*
 * Immutable data class carrying a version number, a url and a description.
 */
package com.ralrotix.propertymanagement.bean

data class VersionBean (
    val versionNum: String,
    val url: String,
    val description: String
)
