// Stand-in for the backend's service hotlines (convenienceService*).
package backend

class HotlineApi(private val b: Backend) {
}
