// Stand-in for the backend's notices (msg/*), issue 5 and the newest notice of issue 4; notice images are
// served by the image host NoticeDetailsActivity names.
package backend

import java.text.SimpleDateFormat
import java.util.Date

class Notice(val id: Int, val vid: Int, val title: String, val content: String, val type: Int, val target: String,
             val adj: String, val username: String, val time: String = SimpleDateFormat("yyyy-MM-dd").format(Date()))

class NoticeApi(private val b: Backend) {
    val notices = mutableListOf(
        Notice(b.nextId(), 1, "停水通知", "本周六9点至12点停水", 0, "1,", "", "王经理", "2026-12-01"),
        Notice(b.nextId(), 1, "电梯检修", "3号楼电梯周日检修", 0, "3,", "", "王经理", "2026-12-10"),
        Notice(b.nextId(), 2, "绿化养护", "花园草坪本周养护", 2, "1", "", "王经理", "2026-12-05"))

    /** The people living in a house (msg/selectUserByHouseId), by the house ids of LotApi's tree; other houses get no data. */
    val residents: MutableMap<Int, List<Map<String, Any>>> = mutableMapOf(
        10011101 to listOf(mapOf("id" to 2, "username" to "李住户"), mapOf("id" to 31, "username" to "张三")),
        10011102 to listOf(mapOf("id" to 32, "username" to "赵六")))

    fun bean(n: Notice) = mapOf("id" to n.id, "vid" to n.vid, "title" to n.title, "content" to n.content, "type" to n.type,
        "noticeType" to n.type, "target" to n.target, "adj" to n.adj, "time" to n.time, "st" to n.time, "status" to 1,
        "statusDesc" to "已发布", "originator" to n.username, "username" to n.username, "userId" to 1)

    private fun ofVillage(vid: String) = notices.filter { it.vid.toString() == vid }.sortedByDescending { it.id }

    private fun find(id: String) = notices.firstOrNull { it.id.toString() == id }

    init {
        b.route("GET", "msg/getNewMsg") { req, _ -> ofVillage(req.param("vid")).firstOrNull()?.let { bean(it) } }
        b.route("GET", "msg/page/list") { req, _ ->
            if (b.home.villages.none { it.villageId.toString() == req.param("vid") }) return@route Backend.refusal("小区不存在")
            val all = ofVillage(req.param("vid"))
            val page = req.param("page").toInt()
            val size = req.param("size").toInt()
            val total = (all.size + size - 1) / size
            val content = all.drop((page - 1) * size).take(size).map { bean(it) }
            mapOf("page" to page, "size" to size, "prevPage" to maxOf(page - 1, 1), "nextPage" to minOf(page + 1, maxOf(total, 1)),
                "currentPageElements" to content.size, "totalPage" to total, "totalElements" to all.size, "content" to content,
                "firstPage" to (page == 1), "lastPage" to (page >= total))
        }
        b.route("GET", "msg/detail") { req, _ -> find(req.param("msgId"))?.let { bean(it) } ?: Backend.refusal("通知公告不存在") }
        b.route("DELETE", "msg/del") { req, _ ->
            val gone = req.param("msgIds").split(',').filter { it.isNotEmpty() }.mapNotNull { find(it) }
            if (gone.isEmpty()) Backend.refusal("通知公告不存在") else { notices.removeAll(gone); "" }
        }
        b.route("GET", "msg/selectUserByHouseId") { req, _ -> residents[req.param("houseId").toInt()] }
        b.route("POST", "msg/insert") { req, _ ->
            val fields = if (req.parts.isEmpty()) req.json().asJsonObject.entrySet().associate { it.key to it.value.asString } else req.query
            val missing = listOf("title", "content", "type", "ids", "vid").firstOrNull { fields[it].isNullOrEmpty() }
            if (missing != null) return@route Backend.refusal("缺少$missing")
            b.home.village(fields.getValue("vid"))
            val images = req.parts.filter { it.name == "files" }.map { part ->
                "notice/${b.nextId()}-${part.fileName}".also { b.store(it, part.bytes) }
            }
            notices += Notice(b.nextId(), fields.getValue("vid").toInt(), fields.getValue("title"), fields.getValue("content"),
                fields.getValue("type").toInt(), fields.getValue("ids"), images.joinToString(","), req.user!!.nickName)
            ""
        }
        b.route("GET", "ci/user/img/dl", open = true, host = IMAGE_HOST) { req, _ ->
            Resp(200, b.files[req.param("path")] ?: throw Fail(404, "没有这个文件"), "image/jpeg")
        }
    }

    companion object {
        const val IMAGE_HOST = "mjbase.example"
    }
}
