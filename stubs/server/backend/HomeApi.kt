// Stand-in for the backend's village endpoints of the home screen.
package backend

class Village(val villageId: Int, val villageName: String, val members: List<String>, val admins: List<String>)

class HomeApi(private val b: Backend) {
    val villages = listOf(
        Village(1, "阳光小区", listOf("manager"), listOf("manager")),
        Village(2, "绿地花园", listOf("manager"), emptyList()))

    init {
        b.route("GET", "propertyVillage/getVillage") { req, _ ->
            villages.filter { req.user!!.username in it.members }.map { mapOf("villageId" to it.villageId, "villageName" to it.villageName) }
        }
    }
}
