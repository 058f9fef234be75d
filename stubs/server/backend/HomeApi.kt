// Stand-in for the backend's village endpoints of the home screen.
package backend

class Village(val villageId: Int, val villageName: String, val members: List<String>, val admins: List<String>)

class HomeApi(private val b: Backend) {
    fun village(id: String) = villages.firstOrNull { it.villageId.toString() == id } ?: throw Fail(400, "小区不存在")

    /** Whether the request's user administers that village (the staff and hotline screens ask the same). */
    fun isAdmin(req: Req, villageId: String) = req.user!!.username in village(villageId).admins

    val villages = listOf(
        Village(1, "阳光小区", listOf("manager"), listOf("manager")),
        Village(2, "绿地花园", listOf("manager"), emptyList()))

    init {
        b.route("GET", "propertyVillage/getVillage") { req, _ ->
            villages.filter { req.user!!.username in it.members }.map { mapOf("villageId" to it.villageId, "villageName" to it.villageName) }
        }
        b.route("GET", "propertyWorker/isSuperAdmin/{villageId}") { req, args ->
            if (isAdmin(req, args[0])) "" else Backend.refusal("不是该小区的管理员")
        }
    }
}
