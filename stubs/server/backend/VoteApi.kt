// Stand-in for the backend's votes (vote/*).
package backend

import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A vote: options in order with their counts; it has ended once its end date ("y-M-d") is past. */
class Vote(val id: Int, val villageId: Int, val title: String, val multi: Int, val end: String,
           val options: List<String>, val counts: List<Int>, val voters: Int, val username: String, val createTime: String) {
    val ended get() = LocalDate.now().isAfter(LocalDate.parse(end, DateTimeFormatter.ofPattern("y-M-d")))
}

class VoteApi(private val b: Backend) {
    val votes = mutableListOf<Vote>()
    private val dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private fun bean(v: Vote) = mapOf("id" to v.id, "viid" to v.villageId, "viides" to b.home.village(v.villageId.toString()).villageName,
        "title" to v.title, "multi" to v.multi, "end" to v.end, "es" to if (v.ended) "1" else "0",
        "cnt" to Backend.gson.toJson(v.options), "res" to v.counts.joinToString(","), "num" to v.voters,
        "username" to v.username, "createTime" to v.createTime, "time" to v.createTime, "voted" to 0)

    init {
        val today = LocalDate.now()
        for (i in 1..12) {
            val end = today.plusDays(if (i % 4 == 0) -i.toLong() else i.toLong())
            votes += Vote(b.nextId(), 1, "议题$i", i % 2, "${end.year}-${end.monthValue}-${end.dayOfMonth}",
                listOf("同意", "反对", "弃权"), listOf(3, 1, 0), 4, "王经理",
                LocalDateTime.now().minusDays(i.toLong()).format(dateTime))
        }

        b.route("GET", "vote") { req, _ ->
            val status = req.param("status")
            b.advice.page(votes.filter { it.villageId.toString() == req.param("vid") }
                .filter { status == "-1" || it.ended == (status == "1") }
                .sortedByDescending { it.createTime }.map { bean(it) }, req)
        }
        b.route("GET", "vote/details") { req, _ ->
            votes.firstOrNull { it.id.toString() == req.param("id") }?.let { bean(it) } ?: Backend.refusal("该投票不存在")
        }
        b.route("DELETE", "vote/deletes") { req, _ ->
            val ids = req.param("ids").split(",")
            if (votes.removeAll { it.id.toString() in ids }) "" else Backend.refusal("该投票不存在")
        }
        // cnts is a JSON array of the option texts; res names one kind per option, so it must match them in number.
        b.route("POST", "vote/addVote") { req, _ ->
            val options = JsonParser().parse(req.param("cnts")).asJsonArray.map { it.asString }
            val end = try {
                LocalDate.parse(req.param("endTime"), DateTimeFormatter.ofPattern("y-M-d"))
            } catch (e: Exception) {
                return@route Backend.refusal("结束时间格式错误")
            }
            when {
                req.param("title").isBlank() -> Backend.refusal("标题不能为空")
                options.size < 2 || req.param("res").split(",").size != options.size -> Backend.refusal("选项至少两条")
                req.param("multi") !in listOf("0", "1") -> Backend.refusal("投票类型错误")
                !end.isAfter(LocalDate.now()) -> Backend.refusal("结束时间须晚于今天")
                else -> {
                    votes += Vote(b.nextId(), b.home.village(req.param("villageId")).villageId, req.param("title"),
                        req.param("multi").toInt(), req.param("endTime"), options, options.map { 0 }, 0,
                        req.user!!.nickName, LocalDateTime.now().format(dateTime))
                    ""
                }
            }
        }
    }
}
