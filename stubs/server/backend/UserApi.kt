// Stand-in for the backend's user centre endpoints (user/*, uploadFtp, vipRealInfo/*) and the app's version check.
package backend

class Release(val versionNum: String, val url: String, val description: String)

class UserApi(private val b: Backend) {
    /** Real-name records by account id: name and ID number as submitted. */
    val realInfo = mutableMapOf<Int, Pair<String, String>>()
    /** The release version/latest describes; versionNum is a versionCode as text. */
    var release = Release("1", "http://api.example:8081/files/app.apk", "")

    init {
        b.route("GET", "user/findUserMessage") { req, _ ->
            val a = req.user!!
            mapOf("username" to a.username, "nickName" to a.nickName, "telephone" to a.mobile, "avatar" to a.avatar,
                "realinfo" to (a.id in realInfo), "accountLocked" to false, "sex" to false)
        }
        b.route("PUT", "user/updateUserMessage") { req, _ ->
            val a = req.user!!
            val bean = req.json().asJsonObject
            val nick = bean["nickName"]?.takeUnless { it.isJsonNull }?.asString
            if (nick != a.nickName && b.accounts.any { it.nickName == nick }) return@route Backend.refusal("昵称已被使用")
            nick?.let { a.nickName = it }
            bean["avatar"]?.takeUnless { it.isJsonNull }?.let { a.avatar = it.asString }
            ""
        }
        b.route("POST", "uploadFtp") { req, _ ->
            val part = req.parts.firstOrNull { it.name == "file" } ?: throw Fail(400, "缺少文件")
            b.store("${b.nextId()}-${part.fileName ?: "file"}", part.bytes)
        }
        b.route("PUT", "user/changePassword") { req, _ ->
            val a = req.user!!
            val body = req.json().asJsonObject
            if (body["oldPassword"].asString != a.password) return@route Backend.refusal("原密码错误")
            a.password = body["newPassword"].asString
            ""
        }
        b.route("PUT", "user/alterTelephone") { req, _ ->
            val mobile = req.param("mobile")
            b.auth.checkSms(mobile, req.param("smsCode"))
            req.user!!.mobile = mobile
            ""
        }
        b.route("POST", "vipRealInfo/submitRealInfo") { req, _ ->
            val body = req.json().asJsonObject
            val name = body["realName"].asString
            val number = body["idCardNum"].asString
            if (name.isBlank() || !number.matches(Regex("\\d{17}[\\dXx]"))) throw Fail(400, "姓名或身份证号有误")
            realInfo[req.user!!.id] = name to number
            ""
        }
        b.route("GET", "version/latest", open = true) { _, _ ->
            mapOf("versionNum" to release.versionNum, "url" to release.url, "description" to release.description)
        }
    }
}
