/*
 * Holds an access token and a refresh token together as immutable strings.
 */
package com.ralrotix.propertymanagement.bean

data class RefreshTokenBean(
    val access_token: String,
    val refresh_token: String
)
