// Stand-in for the backend's the neighbourhood feed (propertySay/*).
package backend

class FeedApi(private val b: Backend) {
}
