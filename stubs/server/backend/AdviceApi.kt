// Stand-in for the backend's complaints and suggestions (advice/*).
package backend

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import javax.imageio.ImageIO
import java.time.format.DateTimeFormatter

/** One complaint (type 0) or suggestion (type 1) a resident filed; reply stays null until the property answers. */
class Advice(val id: Int, val villageId: Int, val type: Int, val message: String, val username: String,
             val phone: String, val createTime: String, val adjUrl: String, var reply: String? = null)

class AdviceApi(private val b: Backend) {
    val advices = mutableListOf<Advice>()

    /** One page of list in the app's PageData shape (page counts from 1). */
    fun page(list: List<Any>, req: Req): Map<String, Any> {
        val page = req.param("page").toInt()
        val size = req.param("size").toInt()
        val total = (list.size + size - 1) / size
        val content = list.drop((page - 1) * size).take(size)
        return mapOf("page" to page, "size" to size, "prevPage" to maxOf(1, page - 1),
            "nextPage" to if (page < total) page + 1 else page, "currentPageElements" to content.size,
            "totalPage" to total, "totalElements" to list.size, "content" to content,
            "firstPage" to (page == 1), "lastPage" to (page >= total))
    }

    private fun bean(a: Advice) = mapOf("id" to a.id, "villageId" to a.villageId, "type" to a.type, "message" to a.message,
        "username" to a.username, "phone" to a.phone, "createTime" to a.createTime, "time" to 0L,
        "adj" to a.adjUrl, "adjUrl" to a.adjUrl, "reply" to a.reply, "alias" to a.username, "delId" to 0,
        "ruserId" to 2, "tdes" to if (a.type == 0) "投诉" else "建议")

    /** A plain 40x40 picture of one colour, as a resident's attachment. */
    private fun photo(rgb: Int): ByteArray {
        val image = BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 40) for (y in 0 until 40) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun find(req: Req) = advices.firstOrNull { it.id.toString() == req.param("id") }

    init {
        val now = LocalDateTime.now()
        val images = (1..2).joinToString(",") { b.store("advice$it.png", photo(it * 0x404040)) }
        for (i in 1..12) {
            advices += Advice(b.nextId(), 1, i % 2, "意见$i", "李住户", "13800000002",
                now.minusHours(i.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                if (i == 1) images else "", if (i % 3 == 0) "已处理$i" else null)
        }
        advices += Advice(b.nextId(), 2, 0, "绿地花园的投诉", "李住户", "13800000002", "2026-01-01 08:00:00", "")

        b.route("GET", "advice") { req, _ ->
            val status = req.param("status")
            page(advices.filter { it.villageId.toString() == req.param("villageId") }
                .filter { status == "-1" || (it.reply != null) == (status == "1") }
                .sortedByDescending { it.createTime }.map { bean(it) }, req)
        }
        b.route("GET", "advice/details") { req, _ ->
            find(req)?.let { bean(it) } ?: Backend.refusal("该投诉建议不存在")
        }
        b.route("POST", "advice/reply") { req, _ ->
            val advice = find(req) ?: return@route Backend.refusal("该投诉建议不存在")
            when {
                req.param("reply").isBlank() -> Backend.refusal("回复内容不能为空")
                advice.reply != null -> Backend.refusal("该投诉建议已回复")
                else -> { advice.reply = req.param("reply"); "" }
            }
        }
    }
}
