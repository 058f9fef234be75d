// Stand-in for the backend's notices (msg/*), issue 5 and the newest notice of issue 4.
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

    fun bean(n: Notice) = mapOf("id" to n.id, "vid" to n.vid, "title" to n.title, "content" to n.content, "type" to n.type,
        "noticeType" to n.type, "target" to n.target, "adj" to n.adj, "time" to n.time, "st" to n.time, "status" to 1,
        "statusDesc" to "已发布", "originator" to n.username, "username" to n.username, "userId" to 1)

    private fun ofVillage(vid: String) = notices.filter { it.vid.toString() == vid }.sortedByDescending { it.id }

    init {
        b.route("GET", "msg/getNewMsg") { req, _ -> ofVillage(req.param("vid")).firstOrNull()?.let { bean(it) } }
    }
}
