// Stand-in for the backend's votes (vote/*).
package backend

class VoteApi(private val b: Backend) {
}
