// Stand-in for the backend's notices (msg/*), issue 5 and the newest notice of issue 4.
package backend

class NoticeApi(private val b: Backend) {
}
