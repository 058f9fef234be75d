// Stand-in for the backend's service hotlines (convenienceService*).
package backend

import com.google.gson.JsonObject

class HotlineType(val uuid: String, val name: String, val flag: Int = 1) {
    val createTime = 0L
    val updateTime = 0L
    val picture = ""
}

class Hotline(val uuid: String, var telephone: String, var name: String, val des: String, val updatePerson: String,
              val villageId: Int, var convenienceServiceTypeUuid: String)

class HotlineApi(private val b: Backend) {
    val types = listOf(HotlineType("t-public", "公共服务"), HotlineType("t-life", "生活服务"), HotlineType("t-medical", "医疗急救"))
    val hotlines = mutableListOf(
        Hotline("h-1", "13900000001", "物业服务中心", "", "admin", 1, "t-public"),
        Hotline("h-2", "13900000002", "开锁换锁", "", "王经理", 1, "t-life"),
        Hotline("h-3", "13900000003", "绿地物业", "", "admin", 2, "t-public"))

    init {
        b.route("GET", "convenienceServiceType/findUseType", open = true) { _, _ -> types }
        b.route("GET", "convenienceService/findVillage") { req, _ ->
            val type = req.params["convenienceServiceTypeUuid"].orEmpty()
            hotlines.filter { it.villageId.toString() == req.param("villageId") && (type.isEmpty() || it.convenienceServiceTypeUuid == type) }
        }
        b.route("POST", "convenienceService") { req, _ ->
            val body = req.json().asJsonObject
            val villageId = body.get("villageId").asInt
            if (!b.home.isAdmin(req, villageId.toString())) return@route Backend.refusal("没有管理权限")
            hotlines += Hotline("h-${b.nextId()}", text(body, "telephone"), text(body, "name"), text(body, "des"),
                text(body, "updatePerson"), villageId, type(text(body, "convenienceServiceTypeUuid")))
            ""
        }
        b.route("PUT", "convenienceService") { req, _ ->
            val body = req.json().asJsonObject
            val hotline = find(text(body, "uuid"))
            if (!b.home.isAdmin(req, hotline.villageId.toString())) return@route Backend.refusal("没有管理权限")
            hotline.name = text(body, "name")
            hotline.telephone = text(body, "telephone")
            hotline.convenienceServiceTypeUuid = type(text(body, "convenienceServiceTypeUuid"))
            ""
        }
        b.route("DELETE", "convenienceService/{uuid}") { req, args ->
            val hotline = find(args[0])
            if (!b.home.isAdmin(req, hotline.villageId.toString())) return@route Backend.refusal("没有管理权限")
            hotlines.remove(hotline)
            ""
        }
    }

    private fun text(body: JsonObject, name: String) = body.get(name)?.takeIf { !it.isJsonNull }?.asString.orEmpty()

    private fun find(uuid: String) = hotlines.firstOrNull { it.uuid == uuid } ?: throw Fail(400, "号码不存在")

    private fun type(uuid: String) = types.firstOrNull { it.uuid == uuid }?.uuid ?: throw Fail(400, "号码分类不存在")
}
