// Stand-in for the backend's sign-in endpoints: image and SMS codes, password and SMS login, password reset,
// token refresh, and the files it serves.
package backend

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class AuthApi(private val b: Backend) {
    init {
        b.route("GET", "code/image", open = true) { req, _ ->
            val code = b.code(4)
            b.imageCodes[req.param("deviceId")] = code
            Resp(200, png(code), "image/png")
        }
        b.route("GET", "code/sms", open = true) { req, _ ->
            if (b.imageCodes[req.param("deviceId")] != req.param("imgCode")) throw Fail(400, "图形验证码错误")
            b.smsCodes[req.param("mobile")] = b.code(6)
            ""
        }
        b.route("POST", "login/in", open = true) { req, _ ->
            val account = b.accounts.firstOrNull { it.username == req.param("username") && it.password == req.param("password") }
                ?: throw Fail(400, "账号或密码错误")
            session(account)
        }
        b.route("POST", "login/mobile", open = true) { req, _ ->
            val mobile = req.param("mobile")
            checkSms(mobile, req.param("smsCode"))
            session(b.accounts.firstOrNull { it.mobile == mobile } ?: throw Fail(400, "该手机号未注册"))
        }
        b.route("PUT", "user/forgotPassword", open = true) { req, _ ->
            val mobile = req.param("mobile")
            checkSms(mobile, req.param("smsCode"))
            (b.accounts.firstOrNull { it.mobile == mobile } ?: throw Fail(400, "该手机号未注册")).password = req.param("password")
            ""
        }
        b.route("POST", "oauth/token", open = true) { req, _ ->
            val client = String(Base64.getDecoder().decode(req.headers["authorization"].orEmpty().removePrefix("Basic ")))
            val account = b.refreshTokens.remove(req.params["refresh_token"])
            // Every refusal here is 401 invalid_grant, whereas OAuth 2.0 answers a bad client with
            // 401 invalid_client and a bad grant type or refresh token with 400.
            if (client != "property-app:property-app" || req.params["grant_type"] != "refresh_token" || account == null)
                return@route Resp(401, Backend.gson.toJson(mapOf("error" to "invalid_grant")).toByteArray())
            val tokens = tokens(account)
            Resp(200, Backend.gson.toJson(tokens).toByteArray())
        }
        b.route("GET", "files/{name}", open = true) { _, args ->
            Resp(200, b.files[args[0]] ?: throw Fail(404, "文件不存在"), "application/octet-stream")
        }
    }

    /** Checks and uses up the SMS code last sent to this mobile. */
    fun checkSms(mobile: String, code: String) {
        if (b.smsCodes[mobile] != code) throw Fail(400, "短信验证码错误")
        b.smsCodes.remove(mobile)
    }

    private fun tokens(account: Account): Map<String, Any> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        b.accessTokens[access] = account
        b.refreshTokens[refresh] = account
        // This answer carries no token_type, which OAuth 2.0 requires in every token response.
        return mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to 7200)
    }

    fun session(a: Account) = tokens(a) + mapOf("communityId" to 1, "headImageUrl" to a.avatar,
        "nickName" to a.nickName, "roles" to a.roles, "username" to a.username, "mobile" to a.mobile, "password" to "")

    /** The code drawn as seven-segment digits. */
    private fun png(code: String): ByteArray {
        val segments = intArrayOf(0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F)
        val image = BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 100, 40)
        g.color = Color.DARK_GRAY
        code.forEachIndexed { i, c ->
            val x = 8 + i * 23
            val on = segments[c - '0']
            val bars = listOf(intArrayOf(x, 6, 14, 3), intArrayOf(x + 13, 6, 3, 14), intArrayOf(x + 13, 19, 3, 15),
                intArrayOf(x, 31, 14, 3), intArrayOf(x, 19, 3, 15), intArrayOf(x, 6, 3, 14), intArrayOf(x, 18, 14, 3))
            bars.forEachIndexed { s, r -> if (on shr s and 1 == 1) g.fillRect(r[0], r[1], r[2], r[3]) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
