// Stand-in for the backend's repair reports and repair types (propertyRepairReport/*, propertyRepair, propertyVillage/*Repair*).
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

class RepairApi(private val b: Backend) {
    class Type(val type: String, val name: String, val imageUrl: String)

    /** One report; status runs init -> processing (taken by worker) -> processed, or cancel by the reporter. */
    class Report(val uuid: String, val villageId: Int, val type: Type, val content: String, val address: String,
                 val contactName: String, val contactPhone: String, val imagePath: String?, var status: String = "init",
                 val createTime: Long = System.currentTimeMillis()) {
        var worker: Account? = null
        var reply: String? = null
        var receiveTime = 0L
        var finishTime = 0L
    }

    val types = listOf("水电维修", "门窗维修", "管道疏通", "电梯维修", "公共设施")
        .mapIndexed { i, name -> Type("${i + 1}", name, b.store("repairType${i + 1}.png", png(i))) }
    /** The types each village offers, by villageId. */
    val villageTypes = mutableMapOf(1 to listOf("1", "2", "3"), 2 to listOf("1"))
    val reports = mutableListOf<Report>()

    /** reportStatus 0 is every report; 1, 2 and 3 the states the list tabs stand for. */
    private val states = mapOf("1" to "init", "2" to "processing", "3" to "processed")

    fun report(villageId: Int, type: String, content: String, images: Int = 0, status: String = "init"): Report {
        val uuid = "r${b.nextId()}"
        val paths = (1..images).map { b.store("$uuid-$it.png", png(it)) }
        return Report(uuid, villageId, types.first { it.type == type }, content, "${b.home.village(villageId.toString()).villageName}1栋101",
            "李住户", "13800000002", paths.joinToString(",").ifEmpty { null }, status).also { reports += it }
    }

    init {
        report(1, "1", "厨房水管漏水", images = 2)
        report(1, "2", "单元门关不上")
        report(1, "3", "下水道堵了", status = "cancel")
        report(2, "1", "楼道灯不亮")

        b.route("GET", "propertyRepairReport/findIndexRepairReport") { req, _ -> page(req, villageReports(req)) }
        b.route("GET", "propertyRepairReport/findMyPropertyRepairReport") { req, _ ->
            page(req, villageReports(req).filter { it.worker == req.user })
        }
        b.route("GET", "propertyRepairReport/findOneRepairReport/{uuid}") { _, args -> bean(find(args[0])) }
        b.route("PUT", "propertyRepairReport/propertyWorkerTakeOrder/{uuid}") { req, args ->
            val r = find(args[0])
            if (r.status != "init") return@route Backend.refusal("该报修已被处理")
            r.status = "processing"
            r.worker = req.user
            r.receiveTime = System.currentTimeMillis()
            ""
        }
        b.route("PUT", "propertyRepairReport/propertyWorkerProcessOrder") { req, _ ->
            val body = req.json().asJsonObject
            val r = find(body["repairUuid"].asString)
            val reply = body["reply"]?.asString.orEmpty()
            if (r.status != "processing" || r.worker != req.user) return@route Backend.refusal("这不是您接的单")
            if (reply.isBlank()) return@route Backend.refusal("回复信息不能为空")
            r.status = "processed"
            r.reply = reply
            r.finishTime = System.currentTimeMillis()
            bean(r)
        }
        b.route("GET", "propertyVillage/findVillageRepair") { req, _ ->
            val ids = villageTypes[b.home.village(req.param("villageId")).villageId].orEmpty()
            types.filter { it.type in ids }.map { typeBean(it, true) }
        }
        b.route("GET", "propertyRepair") { _, _ -> types.map { typeBean(it, false) } }
        b.route("PUT", "propertyVillage/updateRepair") { req, _ ->
            val body = req.json().asJsonObject
            val villageId = body["villageId"].asString
            if (!b.home.isAdmin(req, villageId)) return@route Backend.refusal("不是该小区的管理员")
            val ids = body["repairTypeList"].asJsonArray.map { it.asString }
            if (ids.any { id -> types.none { it.type == id } }) throw Fail(400, "报修类型不存在")
            villageTypes[villageId.toInt()] = ids
            ""
        }
    }

    private fun find(uuid: String) = reports.firstOrNull { it.uuid == uuid } ?: throw Fail(400, "报修不存在")

    /** The village's reports in the asked state, newest first. */
    private fun villageReports(req: Req): List<Report> {
        val villageId = b.home.village(req.param("villageId")).villageId
        val state = req.param("reportStatus")
        return reports.filter { it.villageId == villageId && (state == "0" || it.status == states[state]) }.reversed()
    }

    private fun page(req: Req, all: List<Report>): Map<String, Any?> {
        val page = req.param("page").toInt()
        val size = req.param("size").toInt()
        val totalPage = maxOf(1, (all.size + size - 1) / size)
        val content = all.drop((page - 1) * size).take(size)
        return mapOf("page" to page, "size" to size, "prevPage" to maxOf(1, page - 1), "nextPage" to minOf(totalPage, page + 1),
            "currentPageElements" to content.size, "totalPage" to totalPage, "totalElements" to all.size,
            "content" to content.map { bean(it) }, "firstPage" to (page == 1), "lastPage" to (page >= totalPage))
    }

    private fun bean(r: Report) = mapOf("uuid" to r.uuid, "status" to r.status, "content" to r.content, "imagePath" to r.imagePath,
        "reply" to r.reply, "contactName" to r.contactName, "contactPhone" to r.contactPhone, "createTime" to r.createTime,
        "receiveTime" to r.receiveTime, "finishTime" to r.finishTime, "address" to r.address, "propertyRepairName" to r.type.name,
        "propertyWorkerName" to r.worker?.nickName, "propertyWorkerTelephone" to r.worker?.mobile,
        "propertyVillageName" to b.home.village(r.villageId.toString()).villageName)

    private fun typeBean(t: Type, selected: Boolean) =
        mapOf("type" to t.type, "name" to t.name, "imageUrl" to t.imageUrl, "canDelete" to false, "selected" to selected, "resId" to 0)

    /** A small coloured square for type icons and report photos. */
    private fun png(n: Int): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(n / 6f, 0.6f, 0.9f)
        g.fillRect(0, 0, 48, 48)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
