// Stand-in for the backend's the weather host that CloudDao.queryWeatherInfo asks.
package backend

class WeatherApi(private val b: Backend) {
}
