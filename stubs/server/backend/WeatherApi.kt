// Stand-in for the weather host that CloudDao.queryWeatherInfo asks (AMap's weatherInfo, extensions=all).
package backend

import java.text.SimpleDateFormat
import java.util.Calendar

class WeatherApi(private val b: Backend) {
    /** Cities by adcode: name, province and the day/night temperatures of today; the forecast warms by one a day. */
    class City(val name: String, val province: String, val day: Int, val night: Int)

    val cities = mutableMapOf(
        "110000" to City("北京市", "北京", 3, -6),
        "310000" to City("上海市", "上海", 11, 4),
        "440300" to City("深圳市", "广东", 22, 14))

    init {
        b.route("GET", "v3/weather/weatherInfo", open = true, host = HOST) { req, _ ->
            val code = req.param("city")
            val city = cities[code]
            // Any non-empty key is accepted here, unlike the real AMap service, which rejects keys
            // it does not know.
            val body = if (req.params["key"].isNullOrEmpty() || city == null) {
                mapOf("status" to "0", "count" to "0", "info" to "INVALID_PARAMS", "infocode" to "20000", "forecasts" to emptyList<Any>())
            } else {
                val day = Calendar.getInstance()
                val reported = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day.time)
                // Weather, wind and power are the same fixed values in every cast, unlike the real
                // service.
                val casts = (0 until 4).map { i ->
                    val cast = mapOf("date" to SimpleDateFormat("yyyy-MM-dd").format(day.time),
                        "week" to "${(day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1}", "dayweather" to "晴", "nightweather" to "多云",
                        "daytemp" to "${city.day + i}", "nighttemp" to "${city.night + i}", "daywind" to "北",
                        "nightwind" to "北", "daypower" to "≤3", "nightpower" to "≤3")
                    day.add(Calendar.DAY_OF_MONTH, 1)
                    cast
                }
                mapOf("status" to "1", "count" to "1", "info" to "OK", "infocode" to "10000", "forecasts" to listOf(
                    mapOf("city" to city.name, "adcode" to code, "province" to city.province,
                        "reporttime" to reported, "casts" to casts)))
            }
            Resp(200, Backend.gson.toJson(body).toByteArray())
        }
    }

    companion object {
        const val HOST = "restapi.amap.com"
    }
}
