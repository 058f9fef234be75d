// Stand-in for the backend's complaints and suggestions (advice/*).
package backend

class AdviceApi(private val b: Backend) {
}
