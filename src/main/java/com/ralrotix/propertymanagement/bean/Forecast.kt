/*
 * Holds city, adcode, province and reporttime strings plus a list of Cast.
 */
package com.ralrotix.propertymanagement.bean

data class Forecast(
        val city: String,
        val adcode: String,
        val province: String,
        val reporttime: String,
        val casts: List<Cast>
)
