// Stand-in for the village-structure host http://lot.example/ci/ (LotService).
package backend

class LotApi(private val b: Backend) {
    /** One node of a village tree: level 1 building, 3 unit, 4 floor, 5 house; the parent of a building is the village. */
    class Node(val id: Int, val parent: Int, val level: Int, val des: String)

    /** Each village: 2 buildings of 2 units, 2 floors a unit and 2 houses a floor. */
    val nodes = mutableListOf<Node>().apply {
        for (v in 1..2) for (bd in 1..2) {
            val building = v * 1000 + bd
            add(Node(building, v, 1, "${bd}栋"))
            for (u in 1..2) {
                val unit = building * 10 + u
                add(Node(unit, building, 3, "${u}单元"))
                for (f in 1..2) {
                    val floor = unit * 10 + f
                    add(Node(floor, unit, 4, "${f}层"))
                    for (h in 1..2) add(Node(floor * 100 + h, floor, 5, "${f}0${h}室"))
                }
            }
        }
    }

    init {
        b.route("POST", "ci/village/struct/load", open = true, host = HOST) { req, _ ->
            val type = req.param("type").toInt()
            val body = if (type !in listOf(1, 3, 4, 5)) mapOf("code" to 400, "msg" to "不支持的结构类型", "result" to null)
            else mapOf("code" to 200, "msg" to "ok", "result" to mapOf("type" to type, "result" to
                nodes.filter { it.level == type && it.parent.toString() == req.param("pid") }.map { mapOf("des" to it.des, "id" to it.id.toString()) }))
            Resp(200, Backend.gson.toJson(body).toByteArray())
        }
    }

    companion object {
        const val HOST = "lot.example"
    }
}
