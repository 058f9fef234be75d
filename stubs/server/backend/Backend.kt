// Stand-in for the app's REST backend (http://api.example:8081/) and the other hosts the app names: a small
// in-memory HTTP server, reached through the JVM's HTTP proxy settings so the app's URLs stay as they are.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as the handlers see it: host, method, path segments, query, form, JSON and multipart parts. */
class Req(val host: String, val method: String, val path: String, val headers: Map<String, String>,
          val query: Map<String, String>, val form: Map<String, String>, val body: ByteArray,
          val parts: List<Part>, val user: Account?) {
    val params: Map<String, String> get() = query + form
    fun json(): JsonElement = JsonParser().parse(String(body, Charsets.UTF_8))
    fun <T> json(type: Class<T>): T = Backend.gson.fromJson(String(body, Charsets.UTF_8), type)
    fun param(name: String) = params[name] ?: throw Fail(400, "缺少参数$name")
}

class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text get() = String(bytes, Charsets.UTF_8)
}

class Resp(val status: Int, val body: ByteArray, val type: String = "application/json;charset=UTF-8")

/** Thrown by a handler to answer with an error status and a BaseResult error body. */
class Fail(val status: Int, val error: String) : RuntimeException(error)

class Account(val id: Int, var username: String, var password: String, var mobile: String, var nickName: String,
              val roles: List<String>, var avatar: String = "")

class Backend {
    val accounts = mutableListOf(
        Account(1, "manager", "abc123", "13800000001", "王经理", listOf("property")),
        Account(2, "resident", "abc123", "13800000002", "李住户", listOf("owner")))
    val accessTokens = mutableMapOf<String, Account>()
    val refreshTokens = mutableMapOf<String, Account>()
    /** Image codes by deviceId, and SMS codes by mobile: what the user would read off the image or the phone. */
    val imageCodes = mutableMapOf<String, String>()
    val smsCodes = mutableMapOf<String, String>()
    /** Uploaded files by name, served back under FILE_URL. */
    val files = mutableMapOf<String, ByteArray>()
    /** Answers by path that come before any route, as a failing gateway in front of the server gives them. */
    val failing = mutableMapOf<String, Resp>()
    private var sequence = 100
    private val random = java.util.Random()
    private val routes = mutableListOf<Route>()
    private lateinit var server: HttpServer
    val port get() = server.address.port

    private class Route(val host: String, val method: String, val pattern: List<String>, val open: Boolean,
                        val handler: (Req, List<String>) -> Any?)

    val auth = AuthApi(this)
    val home = HomeApi(this)
    val notices = NoticeApi(this)
    val lot = LotApi(this)
    val weather = WeatherApi(this)
    val repairs = RepairApi(this)
    val advice = AdviceApi(this)
    val votes = VoteApi(this)
    val hotlines = HotlineApi(this)
    val staff = StaffApi(this)
    val feed = FeedApi(this)
    val user = UserApi(this)

    fun nextId() = ++sequence

    fun code(digits: Int) = (1..digits).joinToString("") { random.nextInt(10).toString() }

    fun account(name: String) = accounts.first { it.username == name }

    /** Tokens for this account, as a login hands them out. */
    fun session(a: Account) = auth.session(a)

    fun store(name: String, bytes: ByteArray): String {
        files[name] = bytes
        return FILE_URL + name
    }

    /** Registers a handler; `{x}` segments are handed to it in order. Open routes need no token. */
    fun route(method: String, path: String, open: Boolean = false, host: String = API_HOST,
              handler: (Req, List<String>) -> Any?) {
        routes += Route(host, method, path.trim('/').split('/'), open, handler)
    }

    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    /** Points the JVM's HTTP proxy (followed by OkHttp and HttpURLConnection) at this server. */
    fun useAsProxy(): Backend {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        System.setProperty("http.nonProxyHosts", "")
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val resp = try {
            handle(exchange)
        } catch (f: Fail) {
            Resp(f.status, gson.toJson(mapOf("message" to "FAIL", "data" to null, "error" to f.error)).toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", resp.type)
        exchange.sendResponseHeaders(resp.status, if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
        if (resp.body.isNotEmpty()) exchange.responseBody.write(resp.body)
    }

    private fun handle(exchange: HttpExchange): Resp {
        val uri = exchange.requestURI
        val host = (uri.host?.let { h -> if (uri.port > 0) "$h:${uri.port}" else h }
            ?: exchange.requestHeaders.getFirst("Host")).orEmpty()
        val segments = (uri.rawPath ?: "/").trim('/').split('/').map { decode(it) }
        failing[segments.joinToString("/")]?.let { return it }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val body = exchange.requestBody.readBytes()
        val type = headers["content-type"].orEmpty()
        val form = if (type.startsWith("application/x-www-form-urlencoded")) pairs(String(body, Charsets.UTF_8)) else emptyMap()
        val parts = if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=")) else emptyList()
        for (route in routes) {
            if (route.host != host || route.method != exchange.requestMethod) continue
            val args = match(route.pattern, segments) ?: continue
            val user = headers["authorization"]?.removePrefix("Bearer ")?.let { accessTokens[it] }
            if (!route.open && user == null) throw Fail(401, "token无效")
            val req = Req(host, exchange.requestMethod, segments.joinToString("/"), headers,
                pairs(uri.rawQuery.orEmpty()), form, body, parts, user)
            return when (val result = route.handler(req, args)) {
                is Resp -> result
                else -> Resp(200, gson.toJson(mapOf("message" to "SUCCESS", "data" to result, "error" to "")).toByteArray())
            }
        }
        throw Fail(404, "没有这个接口：${exchange.requestMethod} $host/${segments.joinToString("/")}")
    }

    private fun match(pattern: List<String>, segments: List<String>): List<String>? {
        if (pattern.size != segments.size) return null
        val args = mutableListOf<String>()
        for (i in pattern.indices) {
            if (pattern[i].startsWith("{")) args += segments[i] else if (pattern[i] != segments[i]) return null
        }
        return args
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun pairs(text: String) = text.split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.map { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val disposition = head.lines().first { it.lowercase().startsWith("content-disposition") }
            Part(Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1],
                Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
                content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        /** A 200 answer whose message is not SUCCESS, as the app reads a refusal. */
        fun refusal(error: String) = Resp(200, gson.toJson(mapOf("message" to "FAIL", "data" to null, "error" to error)).toByteArray())

        const val API_HOST = "api.example:8081"
        const val FILE_URL = "http://api.example:8081/files/"
        val gson: Gson = GsonBuilder().serializeNulls().create()
    }
}
