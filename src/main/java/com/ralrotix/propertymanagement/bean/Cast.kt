/*
 * Immutable one-day forecast, pairing day and night weather, temperature, wind and power strings.
 */
package com.ralrotix.propertymanagement.bean

data class Cast(
    val date: String,
    val week: String,
    val dayweather: String,
    val nightweather: String,
    val daytemp: String,
    val nighttemp: String,
    val daywind: String,
    val nightwind: String,
    val daypower: String,
    val nightpower: String
)
