// Stand-in for the backend's staff and roles (propertyRole/*, propertyVillage/*Worker*, roleAndRepair).
package backend

class Role(val type: String, val name: String, val repairs: List<String>?)

class Worker(val villageId: Int, var phone: String, val name: String, val url: String?, var roles: List<String>)

class StaffApi(private val b: Backend) {
    val roles = listOf(
        Role("repair", "维修工", listOf("水电维修", "门窗维修")),
        Role("clean", "保洁员", listOf("公共卫生")),
        Role("security", "保安", null))
    val workers = mutableListOf(
        Worker(1, "13800000003", "张师傅", null, listOf("repair")),
        Worker(1, "13800000004", "刘阿姨", null, listOf("clean", "security")),
        Worker(2, "13800000005", "赵师傅", null, listOf("repair")))

    init {
        b.route("GET", "propertyRole/villageRole") { req, _ ->
            admin(req, req.param("villageId")) ?: roles.map {
                mapOf("type" to it.type, "name" to it.name, "imageUrl" to "", "canDelete" to false, "selected" to false, "resId" to 0)
            }
        }
        b.route("GET", "propertyVillage/roleAndRepair") { req, _ -> admin(req, req.param("villageId")) ?: roles.map { vo(it) } }
        b.route("GET", "propertyVillage/findVillageWorker") { req, _ ->
            val type = req.params["roleType"].orEmpty()
            admin(req, req.param("villageId")) ?: village(req.param("villageId").toInt())
                .filter { type.isEmpty() || type in it.roles }.map { mapOf("userName" to it.name, "telephone" to it.phone, "url" to it.url) }
                .let { list ->
                    mapOf("page" to 0, "size" to req.param("size").toInt(), "prevPage" to 0, "nextPage" to 0,
                        "currentPageElements" to list.size, "totalPage" to 1, "totalElements" to list.size, "content" to list,
                        "firstPage" to true, "lastPage" to true)
                }
        }
        b.route("GET", "propertyVillage/findWorkerOne") { req, _ ->
            admin(req, req.param("villageId")) ?: worker(req.param("villageId").toInt(), req.param("phone")).let { w ->
                val own = roles.filter { it.type in w.roles }
                mapOf("userName" to w.name, "telephone" to w.phone, "url" to w.url, "roleName" to own.map { it.name },
                    "roleAndRepairVoList" to own.map { vo(it) })
            }
        }
        b.route("POST", "propertyVillage/addWorker") { req, _ ->
            val body = req.json().asJsonObject
            val villageId = body.get("villageId").asInt
            val phone = body.get("phone").asString
            val types = body.getAsJsonArray("roleType").map { it.asString }
            admin(req, villageId.toString()) ?: checkRoles(types) ?: when {
                village(villageId).any { it.phone == phone } -> Backend.refusal("该人员已存在")
                else -> {
                    val account = b.accounts.firstOrNull { it.mobile == phone } ?: return@route Backend.refusal("该手机号未注册")
                    workers += Worker(villageId, phone, account.nickName, account.avatar.ifEmpty { null }, types)
                    ""
                }
            }
        }
        b.route("PUT", "propertyVillage/updateWorker") { req, _ ->
            val body = req.json().asJsonObject
            val villageId = body.get("villageId").asInt
            val newPhone = body.get("newPhone").asString
            val types = body.getAsJsonArray("roleType").map { it.asString }
            admin(req, villageId.toString()) ?: checkRoles(types) ?: worker(villageId, body.get("oldPhone").asString).let { w ->
                if (newPhone.isNotEmpty() && village(villageId).any { it.phone == newPhone }) return@route Backend.refusal("该手机号已是工作人员")
                if (newPhone.isNotEmpty()) w.phone = newPhone
                w.roles = types
                ""
            }
        }
        b.route("DELETE", "propertyVillage/deleteWorker") { req, _ ->
            val villageId = req.param("villageId")
            admin(req, villageId) ?: workers.remove(worker(villageId.toInt(), req.param("phone"))).let { "" }
        }
    }

    /** A refusal unless the user administers the village; null when they do. */
    private fun admin(req: Req, villageId: String) = if (b.home.isAdmin(req, villageId)) null else Backend.refusal("没有管理权限")

    private fun checkRoles(types: List<String>) = when {
        types.isEmpty() -> Backend.refusal("请选择人员角色")
        types.any { t -> roles.none { it.type == t } } -> Backend.refusal("角色不存在")
        else -> null
    }

    private fun vo(r: Role) = mapOf("type" to r.type, "name" to r.name, "propertyRepairVoList" to r.repairs?.map { mapOf("name" to it) })

    private fun village(villageId: Int) = workers.filter { it.villageId == villageId }

    private fun worker(villageId: Int, phone: String) = village(villageId).firstOrNull { it.phone == phone } ?: throw Fail(400, "人员不存在")
}
