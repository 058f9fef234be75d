// Stand-in for the backend's neighbourhood feed endpoints (propertySay/*).
package backend

class Comment(val uuid: String, val author: Account, val content: String, val repliedName: String?, val repliedId: String?,
              val createTime: Long = System.currentTimeMillis())

class Post(val uuid: String, val villageId: Int, val author: Account, val content: String, val images: List<String>,
           val createTime: Long) {
    val likes = mutableListOf<Account>()
    val comments = mutableListOf<Comment>()
}

class FeedApi(private val b: Backend) {
    val posts = mutableListOf<Post>()

    /** Adds a post as its author would publish it; createTime keeps posts in publishing order. */
    fun post(author: Account, villageId: Int, content: String, images: List<String> = emptyList()): Post {
        val post = Post("say${b.nextId()}", villageId, author, content, images, (posts.maxOfOrNull { it.createTime } ?: 0L)
            .coerceAtLeast(System.currentTimeMillis()) + 1)
        posts += post
        return post
    }

    private fun find(uuid: String) = posts.firstOrNull { it.uuid == uuid } ?: throw Fail(400, "心情不存在")

    private fun json(c: Comment) = mapOf("uuid" to c.uuid, "content" to c.content, "nickName" to c.author.nickName,
        "userId" to c.author.id.toString(), "repliedName" to c.repliedName, "repliedId" to c.repliedId,
        "createTime" to c.createTime.toString())

    private fun json(p: Post, user: Account) = mapOf("uuid" to p.uuid, "content" to p.content,
        "createTime" to p.createTime.toString(), "nickName" to p.author.nickName, "avatar" to p.author.avatar,
        "images" to p.images.map { mapOf("imgPath" to it.removePrefix(Backend.FILE_URL), "url" to it) },
        "isLike" to (user in p.likes), "likeUsers" to p.likes.map { it.nickName }, "commentList" to p.comments.map { json(it) })

    /** One page (1-based) of the posts, newest first unless direction is ASC. */
    private fun page(req: Req, mine: Boolean): Any {
        val page = req.param("page").toInt()
        val size = req.param("size").toInt()
        val villageId = b.home.village(req.param("villageId")).villageId
        var all = posts.filter { it.villageId == villageId && (!mine || it.author == req.user) }.sortedBy { it.createTime }
        if (req.params["direction"] != "ASC") all = all.reversed()
        val totalPage = maxOf(1, (all.size + size - 1) / size)
        val content = all.drop((page - 1) * size).take(size).map { json(it, req.user!!) }
        return mapOf("page" to page, "size" to size, "prevPage" to maxOf(1, page - 1), "nextPage" to minOf(totalPage, page + 1),
            "currentPageElements" to content.size, "totalPage" to totalPage, "totalElements" to all.size,
            "content" to content, "firstPage" to (page == 1), "lastPage" to (page >= totalPage))
    }

    init {
        posts += Post("say0", 1, b.account("resident"), "小区的桂花开了，很香", emptyList(), System.currentTimeMillis() - 3_600_000)
        b.route("GET", "propertySay/get/propertySay") { req, _ -> page(req, false) }
        b.route("GET", "propertySay/get/user/propertySay") { req, _ -> page(req, true) }
        b.route("POST", "propertySay") { req, _ ->
            val villageId = b.home.village(req.param("villageId")).villageId
            val content = req.parts.firstOrNull { it.name == "content" }?.text ?: req.param("content")
            val images = req.parts.filter { it.name == "files" }.map { b.store("${b.nextId()}-${it.fileName}", it.bytes) }
            if (content.isBlank() && images.isEmpty()) return@route Backend.refusal("内容不能为空")
            json(post(req.user!!, villageId, content, images), req.user)
        }
        b.route("POST", "propertySay/like/{uuid}") { req, args ->
            val post = find(args[0])
            if (!post.likes.remove(req.user!!)) post.likes += req.user
            ""
        }
        b.route("POST", "propertySay/add/comment/{uuid}") { req, args ->
            val post = find(args[0])
            val body = req.json().asJsonObject
            val content = body.get("content")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            if (content.isBlank()) return@route Backend.refusal("评论内容不能为空")
            fun text(name: String) = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString
            val comment = Comment("com${b.nextId()}", req.user!!, content, text("repliedName"), text("repliedId"))
            post.comments += comment
            json(comment)
        }
        b.route("DELETE", "propertySay/delete/comment/{uuid}") { req, args ->
            val post = find(args[0])
            val comment = post.comments.firstOrNull { it.uuid == req.param("comUuid") } ?: throw Fail(400, "评论不存在")
            if (comment.author != req.user) return@route Backend.refusal("只能删除自己的评论")
            post.comments -= comment
            post.comments.map { json(it) }
        }
        b.route("DELETE", "propertySay/delete/user/propertySay/{uuid}") { req, args ->
            val post = find(args[0])
            if (post.author != req.user) return@route Backend.refusal("只能删除自己的心情")
            posts -= post
            ""
        }
        b.route("DELETE", "propertySay/admin/delete/comment/{uuid}") { req, args ->
            val post = find(args[0])
            if (!b.home.isAdmin(req, post.villageId.toString())) return@route Backend.refusal("不是该小区的管理员")
            posts -= post
            ""
        }
    }
}
