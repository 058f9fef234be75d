// Stand-in for the backend's the village-structure host http://lot.example/ci/ (LotService).
package backend

class LotApi(private val b: Backend) {
}
