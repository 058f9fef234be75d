/*
 * Response data class: status fields plus a list of Forecast entries.
 */
package com.ralrotix.propertymanagement.bean

data class WeatherBean (
    val status: String,
    val count: String,
    val info: String,
    val infocode: String,
    val forecasts: List<Forecast>
)
