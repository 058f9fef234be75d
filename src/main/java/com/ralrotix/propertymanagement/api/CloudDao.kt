/*
 * Every endpoint method takes the same route: the caller's bare token becomes the Authorization
 * header through auth(), beans and maps become JSON through the shared Gson in jsonBody(), and
 * image paths become multipart parts through imageBody(). Nothing blocks and nothing is returned,
 * so a result or failure reaches the caller only through its callback, which Retrofit on Android
 * runs on the main thread. Replies are parsed into the type each CloudServices method declares.
 * Numeric ids, pages and states are sent as text, except villageId in deletePersonWithVillage.
 */
package com.ralrotix.propertymanagement.api

import android.util.Base64
import com.google.gson.Gson
import com.ralrotix.propertymanagement.PMApplication
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.AddWorkerBean
import com.ralrotix.propertymanagement.bean.Certification
import com.ralrotix.propertymanagement.bean.CommentEntity
import com.ralrotix.propertymanagement.bean.HotLineBean
import com.ralrotix.propertymanagement.bean.NoticeBean
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.PasswordData
import com.ralrotix.propertymanagement.bean.RefreshTokenBean
import com.ralrotix.propertymanagement.bean.RepairFinshed
import com.ralrotix.propertymanagement.bean.RepairPerson
import com.ralrotix.propertymanagement.bean.RepairTypeBean
import com.ralrotix.propertymanagement.bean.RepairsBean
import com.ralrotix.propertymanagement.bean.SuggestionsBean
import com.ralrotix.propertymanagement.bean.UpdateRepair
import com.ralrotix.propertymanagement.bean.UpdateWorkerBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.WeatherBean
import com.ralrotix.propertymanagement.bean.WorkRoleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.CircleComment
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle
import com.ralrotix.propertymanagement.util.AppPhoneMgr

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds one CloudServices, created when CloudDao is first touched and reused by every call. Each
 * method turns the caller's arguments into the CloudServices call and enqueues it with the
 * caller's callback.
 *
 * Hosts, paths, keys and sizes of the server contract are the named constants below; a server for
 * this app must expect the same.
 */
object CloudDao {
    /**
     * Must end in "/" or Retrofit rejects it. Same host as the image captcha in HandlerPresenter.
     */
    const val BASE_URL = "http://api.example:8081/"

    /**
     * SMS code (GET), called through getMsgCode(@Url) as
     * SMS_CODE_URL?mobile=<mobile>&imgCode=<image code>&deviceId=<deviceId>. The deviceId is the
     * one the image captcha was fetched with (HandlerPresenter.getImgCodePath).
     */
    const val SMS_CODE_URL = BASE_URL + "code/sms"

    /**
     * App update check (GET, read by UpdatePlugin, set up in PMApplication). The reply is
     * BaseResult<VersionBean> JSON; VersionBean.versionNum carries the integer versionCode as
     * text, e.g. "3".
     */
    const val VERSION_URL = BASE_URL + "version/latest"

    /**
     * AMap web-service weather; extensions "all" returns the forecasts HomeFragment reads.
     */
    const val WEATHER_URL = "http://restapi.amap.com/v3/weather/weatherInfo"
    const val AMAP_WEB_KEY = "amap-web-key"
    const val WEATHER_EXTENSIONS = "all"

    /**
     * OAuth client sent as HTTP Basic on oauth/token, with the form
     * grant_type=refresh_token&refresh_token=<refresh token>.
     */
    const val OAUTH_CLIENT_ID = "property-app"
    const val OAUTH_CLIENT_SECRET = "property-app"

    /**
     * Every call with a session sends the header "Authorization: Bearer <access_token>".
     */
    const val TOKEN_PREFIX = "Bearer "

    /**
     * Page size of every paged list (notices, complaints, repairs, votes, the feed).
     */
    const val PAGE_SIZE = "10"

    /**
     * Size for the worker list, which has no load-more, so one page holds the whole list.
     */
    const val WORKER_LIST_SIZE = "100"

    /**
     * Feed order: newest first.
     */
    const val FEED_DIRECTION = "DESC"

    /**
     * uid of the vote list: no user id exists on the client, so it goes empty.
     */
    const val VOTE_UID = ""

    /**
     * Multipart part names: the avatar file in upload, every image of a post or notice, and the
     * post text when a post has images.
     */
    const val PART_AVATAR = "file"
    const val PART_IMAGES = "files"
    const val PART_CONTENT = "content"

    /**
     * Content type of every body built by jsonBody, so the server reads it as UTF-8 JSON.
     */
    private val JSON = MediaType.parse("application/json; charset=utf-8")
    /**
     * Content type of every image part and of the avatar upload; the same type is used whatever
     * the file's real format.
     */
    private val IMAGE = MediaType.parse("image/*")

    /**
     * Used only to build request bodies; replies are parsed by the separate Gson inside
     * GsonConverterFactory.create(), so a setting changed here does not affect how responses are
     * read.
     */
    private val gson = Gson()

    /**
     * Built while the object initialises, which the JVM does once and on one thread, so every
     * method shares the same client, connection pool and service proxy.
     */
    private val services = getServices()

    /**
     * Builds the one OkHttp client and the Retrofit proxy; called only by the initializer of
     * services.
     */
    private fun getServices(): CloudServices {
        val logging = HttpLoggingInterceptor()
        // Level NONE lets requests pass through unlogged. The same instance is added twice below,
        // so raising the level would log on both the application side and the network side.
        logging.level = HttpLoggingInterceptor.Level.NONE
        // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
        // retryOnConnectionFailure lets OkHttp retry after a failed connection before the callback
        // hears of it.
        val client = OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS).addNetworkInterceptor(logging).build()
        // Relative paths in CloudServices resolve against BASE_URL; a call handed a full URL, as
        // getMsgCode is, ignores it.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // Retrofit parses each interface method's annotations the first time that method is
        // called, so an error in one declaration shows up only at its first use.
        return retrofit.create(CloudServices::class.java)
    }

    /**
     * Callers pass the bare access token: "abc" becomes "Bearer abc". A token that already carries
     * the prefix would be sent with it twice.
     */
    private fun auth(token: String): String = TOKEN_PREFIX + token

    /**
     * Serialises any bean or map with the shared Gson. A map of strings, such as the one
     * noticePublish builds, becomes a flat JSON object of string values. A bean's JSON keys are
     * its Gson field names.
     */
    private fun jsonBody(bean: Any): RequestBody = RequestBody.create(JSON, gson.toJson(bean))

    /**
     * Reads the Application stored by PMApplication.onCreate. Before that runs, instace is
     * uninitialised and this throws, so getCode, login and loginByMobile must not run earlier.
     */
    private fun deviceId(): String = AppPhoneMgr.getInstance().getDeviceId(PMApplication.instace)

    /**
     * OkHttp opens the file only when the body is written. A path whose file is gone by then fails
     * the call through onFailure rather than here.
     */
    private fun imageBody(path: String): RequestBody = RequestBody.create(IMAGE, File(path))

    //----------------------------------------------UserSystem-------------------------------------

    fun refreshToken(refreshToken: String, callback: Callback<RefreshTokenBean>) {
        // NO_WRAP keeps the encoded id:secret pair on one line; the default flags end it with a
        // newline, which would break the Authorization header.
        val basic = Base64.encodeToString("$OAUTH_CLIENT_ID:$OAUTH_CLIENT_SECRET".toByteArray(), Base64.NO_WRAP)
        // Sent as form fields. The callback takes RefreshTokenBean directly, not wrapped in
        // BaseResult.
        val params = mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        // The only call here that sends Basic client credentials instead of a bearer token.
        services.refreshToken("Basic $basic", params).enqueue(callback)
    }

    /**
     * The cast below is unchecked under erasure. It changes only the compile-time type; Retrofit
     * still parses the reply into the type getMsgCode declares.
     */
    @Suppress("UNCHECKED_CAST")
    fun getCode(imgCode: String, mobile: String, callback: Callback<BaseResult<String>?>) {
        // The values go into the query as given, without URL encoding. The whole string is used as
        // the absolute request URL, so BASE_URL is not prepended again.
        val url = "$SMS_CODE_URL?mobile=$mobile&imgCode=$imgCode&deviceId=${deviceId()}"
        (services.getMsgCode(url) as Call<BaseResult<String>?>).enqueue(callback)
    }

    /**
     * Username and password login; the server also receives this device's id.
     */
    fun login(userName: String, password: String, callback: Callback<BaseResult<UserBean>>) {
        services.login(userName, password, deviceId()).enqueue(callback)
    }

    /**
     * Same reply type as login, with an SMS code in place of the password.
     */
    fun loginByMobile(mobile: String, smsCode: String, callback: Callback<BaseResult<UserBean>>) {
        services.loginByMobile(mobile, smsCode, deviceId()).enqueue(callback)
    }

    /**
     * Form fields mobile, password, smsCode; no token.
     */
    fun restPassword(mobile: String, password: String, smsCode: String, callback: Callback<BaseResult<String>>) {
        val info = mapOf("mobile" to mobile, "password" to password, "smsCode" to smsCode)
        services.restPassword(info).enqueue(callback)
    }

    /**
     * Form fields mobile, smsCode.
     */
    fun updateContact(tokenId: String, mobile: String, smsCode: String, callback: Callback<BaseResult<Any>>) {
        val infos = mapOf("mobile" to mobile, "smsCode" to smsCode)
        services.changePhone(auth(tokenId), infos).enqueue(callback)
    }

    fun updatePassword(tokenId: String, oldPassword: String, newPassword: String, callback: Callback<BaseResult<Any>>) {
        // Sent as a JSON body built from PasswordData, unlike the form used by restPassword.
        services.updatePassword(auth(tokenId), jsonBody(PasswordData(oldPassword, newPassword))).enqueue(callback)
    }

    //----------------------------------------------UserCenter-------------------------------------

    fun queryBindVillagesInfo(tokenId: String, callback: Callback<BaseResult<List<VillageBean>>>) {
        services.queryBindVillagesInfo(auth(tokenId)).enqueue(callback)
    }

    fun authentication(tokenId: String, name: String, number: String, callback: Callback<BaseResult<Any>>) {
        // Name and number go as a Certification JSON body.
        services.authentication(auth(tokenId), jsonBody(Certification(name, number))).enqueue(callback)
    }

    fun queryUserInfo(tokenId: String, callback: Callback<BaseResult<UserCenterBean>>) {
        services.queryUserInfo(auth(tokenId)).enqueue(callback)
    }

    fun updateUserInfo(tokenId: String, bean: UserCenterBean, callback: Callback<BaseResult<Any>>) {
        // The whole UserCenterBean goes as JSON, so its unedited fields are sent along with the
        // edited ones. Null fields are left out under Gson's default settings.
        services.updateUserInfo(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    /**
     * The avatar goes as one multipart part named PART_AVATAR; the reply's data is its URL.
     */
    fun uploadFile(tokenId: String, img: File, callback: Callback<BaseResult<Any>>) {
        // The part's filename is the local file name.
        val part = MultipartBody.Part.createFormData(PART_AVATAR, img.name, RequestBody.create(IMAGE, img))
        services.upload(auth(tokenId), part).enqueue(callback)
    }

    fun queryIntegral(tokenId: String, callback: Callback<BaseResult<Int>>) {
        // The reply's data is parsed as an Int.
        services.queryIntegral(auth(tokenId)).enqueue(callback)
    }

    fun queryAdmin(tokenId: String, villageId: String, callback: Callback<BaseResult<Any>>) {
        services.queryAdmin(auth(tokenId), villageId).enqueue(callback)
    }

    fun queryWeatherInfo(city: String, callback: Callback<WeatherBean>) {
        // No Authorization header: the weather service is called only with the fixed web key, the
        // city and WEATHER_EXTENSIONS.
        services.queryWeatherInfo(WEATHER_URL, AMAP_WEB_KEY, city, WEATHER_EXTENSIONS).enqueue(callback)
    }

    //----------------------------------------------PublicNotice-------------------------------------

    fun queryNewNotices(tokenId: String, villageId: String, callback: Callback<BaseResult<NoticeBean>>) {
        services.queryNewNotices(auth(tokenId), villageId).enqueue(callback)
    }

    fun queryNoticeDetails(tokenId: String, id: Int, callback: Callback<BaseResult<NoticeBean>>) {
        // The numeric id is sent as text, so 42 becomes "42".
        services.queryNoticeDetails(auth(tokenId), id.toString()).enqueue(callback)
    }

    fun queryNotices(tokenId: String, page: String, villageId: String, callback: Callback<BaseResult<PageData<NoticeBean>>>) {
        // page is passed through as text, and the page size is always PAGE_SIZE.
        services.queryNotices(auth(tokenId), page, PAGE_SIZE, villageId).enqueue(callback)
    }

    /**
     * T is chosen by the caller and the cast is unchecked. The reply is parsed into the type
     * queryPersonsWithHouse declares, whatever T says.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> queryPersonsWithHouse(tokenId: String, houseId: Int, callback: Callback<T>) {
        (services.queryPersonsWithHouse(auth(tokenId), houseId.toString()) as Call<T>).enqueue(callback)
    }

    fun deleteNotice(tokenId: String, msgId: String, callback: Callback<BaseResult<Any>>) {
        services.deleteNotice(auth(tokenId), msgId).enqueue(callback)
    }

    /**
     * Keys title, content, type, ids, vid (all as text). With images they go in the query
     * string and the images as multipart parts named PART_IMAGES; without images the same keys
     * go as one JSON object in the body.
     */
    @Suppress("UNCHECKED_CAST")
    fun noticePublish(
        tokenId: String, title: String, content: String, type: Int, ids: String, villageId: Int,
        paths: MutableList<String>, callback: Callback<BaseResult<Any?>>
    ) {
        // Every value is text, so type 2 and villageId 7 go as "2" and "7", both in the JSON body
        // and in the query string.
        val map = mapOf(
            "title" to title, "content" to content, "type" to type.toString(),
            "ids" to ids, "vid" to villageId.toString()
        )
        // An empty list chooses the JSON overload. Two paths, for example, choose the multipart
        // overload with two image parts.
        val call = if (paths.isEmpty()) {
            services.noticePublish(auth(tokenId), jsonBody(map))
        } else {
            // FORM makes the body multipart/form-data.
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (path in paths) {
                // Each image is its own part under the same name PART_IMAGES, in the order of
                // paths, with the local file name as its filename.
                builder.addFormDataPart(PART_IMAGES, File(path).name, imageBody(path))
            }
            services.noticePublish(auth(tokenId), map, builder.build())
        }
        (call as Call<BaseResult<Any?>>).enqueue(callback)
    }

    //----------------------------------------------ComplaintAndAdvice-------------------------------------

    fun queryComplaintAndAdviceThins(
        tokenId: String, page: String, villageId: String, status: String,
        callback: Callback<BaseResult<PageData<SuggestionsBean>>>
    ) {
        // status is passed through unchanged as text.
        services.queryComplaintAndAdviceThins(auth(tokenId), page, PAGE_SIZE, villageId, status).enqueue(callback)
    }

    fun queryComplaintAndAdviceDetails(tokenId: String, id: Int, callback: Callback<BaseResult<SuggestionsBean>>) {
        services.queryComplaintAndAdviceDetails(auth(tokenId), id.toString()).enqueue(callback)
    }

    fun complaintAndAdviceReplied(tokenId: String, id: Int, reply: String, callback: Callback<BaseResult<Any>>) {
        // The reply text goes as its own argument, not inside a JSON body.
        services.complaintAndAdviceReplied(auth(tokenId), id.toString(), reply).enqueue(callback)
    }

    //----------------------------------------------SERVICE FACILITIES-------------------------------------

    @Suppress("UNCHECKED_CAST")
    fun queryServicesType(callback: Callback<BaseResult<Any>>) {
        (services.queryServicesType() as Call<BaseResult<Any>>).enqueue(callback)
    }

    fun queryServicesHotLine(tokenId: String, typeId: String, villageId: String, callback: Callback<BaseResult<List<HotLineBean>>>) {
        services.queryServicesHotLine(auth(tokenId), typeId, villageId).enqueue(callback)
    }

    fun addServicesHotLine(tokenId: String, bean: HotLineBean, callback: Callback<BaseResult<Any>>) {
        // Adding and updating send the same HotLineBean type as a JSON body.
        services.addServicesHotLine(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    fun updateServicesHotLine(tokenId: String, info: HotLineBean, callback: Callback<BaseResult<Any>>) {
        services.updateServicesHotLine(auth(tokenId), jsonBody(info)).enqueue(callback)
    }

    fun deleteServiceHotLine(tokenId: String, uuid: String?, callback: Callback<BaseResult<Any>>) {
        // A null uuid is sent as an empty string rather than failing here.
        services.deleteServiceHotLine(auth(tokenId), uuid.orEmpty()).enqueue(callback)
    }

    //----------------------------------------------RepairApply-------------------------------------

    fun queryRepairsThins(
        tokenId: String, page: String, villageId: String, state: Int,
        callback: Callback<BaseResult<PageData<RepairsBean>>>
    ) {
        // state is an Int sent as text, so 1 becomes "1". queryMyRepairsThins below does the same.
        services.queryRepairsThins(auth(tokenId), page, PAGE_SIZE, villageId, state.toString()).enqueue(callback)
    }

    fun queryMyRepairsThins(
        tokenId: String, page: String, villageId: String, state: Int,
        callback: Callback<BaseResult<PageData<RepairsBean>>>
    ) {
        services.queryMyRepairsThins(auth(tokenId), page, PAGE_SIZE, villageId, state.toString()).enqueue(callback)
    }

    fun queryRepairsDetails(tokenId: String, uuid: String, callback: Callback<BaseResult<RepairsBean>>) {
        services.queryRepairsDetails(auth(tokenId), uuid).enqueue(callback)
    }

    fun repairsThingsFinshed(tokenId: String, bean: RepairFinshed, callback: Callback<BaseResult<RepairsBean>>) {
        // The reply's data is parsed as a RepairsBean.
        services.repairsThingsFinshed(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    fun grabThing(tokenId: String, uuid: String?, callback: Callback<BaseResult<Any>>) {
        // A null uuid becomes "", as in deleteServiceHotLine.
        services.grabThing(auth(tokenId), uuid.orEmpty()).enqueue(callback)
    }

    fun updateRepair(tokenId: String, bean: UpdateRepair, callback: Callback<BaseResult<Any>>) {
        services.updateRepair(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    /**
     * Generic like queryPersonsWithHouse: the cast is unchecked, and the type used to parse the
     * reply is the one CloudServices declares.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> queryVillageRepair(tokenId: String, villageId: String, callback: Callback<T>) {
        (services.queryVillageRepair(auth(tokenId), villageId) as Call<T>).enqueue(callback)
    }

    fun queryVillageAllRepair(tokenId: String, callback: Callback<BaseResult<List<RepairTypeBean>>>) {
        // Takes no villageId, unlike queryVillageRepair.
        services.queryVillageAllRepair(auth(tokenId)).enqueue(callback)
    }

    //----------------------------------------------Personnel-------------------------------------

    @Suppress("UNCHECKED_CAST")
    fun queryPropertyRole(tokenId: String, villageId: String, callback: Callback<Any>) {
        (services.queryPropertyRole(auth(tokenId), villageId) as Call<Any>).enqueue(callback)
    }

    /**
     * Unchecked cast: the callback's BaseResult<Any?> type is not verified against the reply.
     */
    @Suppress("UNCHECKED_CAST")
    fun queryRoleAndRepairWithVillage(tokenId: String, villageId: String, callback: Callback<BaseResult<Any?>>) {
        (services.queryRoleAndRepairWithVillage(auth(tokenId), villageId) as Call<BaseResult<Any?>>).enqueue(callback)
    }

    fun addWorkerBean(tokenId: String, bean: AddWorkerBean, callback: Callback<BaseResult<Any>>) {
        services.addWorkerBean(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    fun queryPersonAllRole(tokenId: String, villageId: String, phone: String, callback: Callback<BaseResult<WorkRoleBean>>) {
        // The worker is looked up by village and phone number.
        services.queryPersonAllRole(auth(tokenId), villageId, phone).enqueue(callback)
    }

    fun updateWorkerBean(tokenId: String, bean: UpdateWorkerBean, callback: Callback<BaseResult<Any>>) {
        services.updateWorkerBean(auth(tokenId), jsonBody(bean)).enqueue(callback)
    }

    fun deletePersonWithVillage(tokenId: String, phone: String?, villageId: Int, callback: Callback<BaseResult<Any>>) {
        // A null phone becomes "". villageId is the only id handed to CloudServices as an Int
        // rather than text.
        services.deletePersonWithVillage(auth(tokenId), phone.orEmpty(), villageId).enqueue(callback)
    }

    fun queryRepairRole(
        tokenId: String, villageId: String, roleType: String,
        callback: Callback<BaseResult<PageData<RepairPerson>>>
    ) {
        // WORKER_LIST_SIZE fills the size argument and no page is sent, so the reply holds a
        // single page of up to 100 workers.
        services.queryRepairRole(auth(tokenId), villageId, roleType, WORKER_LIST_SIZE).enqueue(callback)
    }

    //----------------------------------------------Vote-------------------------------------

    fun queryCommentDetails(tokenId: String, id: Int, callback: Callback<BaseResult<CommentEntity>>) {
        services.queryCommentDetails(auth(tokenId), id.toString()).enqueue(callback)
    }

    fun queryHomeComents(
        tokenId: String, page: String, villageId: String, state: String,
        callback: Callback<BaseResult<PageData<CommentEntity>>>
    ) {
        // VOTE_UID is always sent as the uid argument, and state is passed through as text.
        services.queryComments(auth(tokenId), page, PAGE_SIZE, VOTE_UID, villageId, state).enqueue(callback)
    }

    /**
     * Deletes votes (vote/deletes). The four-argument deleteComment below deletes a feed comment.
     */
    fun deleteComment(tokenId: String, id: Int, callback: Callback<BaseResult<Any>>) {
        // id is sent as text.
        services.deleteComment(auth(tokenId), id.toString()).enqueue(callback)
    }

    fun addComment(
        tokenId: String, title: String, multi: String, endTime: String, cnts: String,
        villageId: String, res: String, callback: Callback<BaseResult<Any>>
    ) {
        // All arguments go through as given; multi, endTime, cnts and res are neither checked nor
        // converted here.
        services.addComment(auth(tokenId), title, multi, endTime, cnts, villageId, res).enqueue(callback)
    }

    //----------------------------------------------Neighborhood-------------------------------------

    fun queryFriendNews(
        tokenId: String, page: String, villageId: String,
        callback: Callback<BaseResult<PageData<ResultFriendCircle>>>
    ) {
        // Newest-first order is fixed here. queryMyFriendNews below differs only in the endpoint
        // it calls.
        services.queryFriendNews(auth(tokenId), page, PAGE_SIZE, FEED_DIRECTION, villageId).enqueue(callback)
    }

    fun queryMyFriendNews(
        tokenId: String, page: String, villageId: String,
        callback: Callback<BaseResult<PageData<ResultFriendCircle>>>
    ) {
        services.queryMyFriendNews(auth(tokenId), page, PAGE_SIZE, FEED_DIRECTION, villageId).enqueue(callback)
    }

    /**
     * Text only: content and villageId in the query. With images: villageId in the query, the
     * text as part PART_CONTENT and every image as a part named PART_IMAGES.
     */
    fun publishCircle(
        tokenId: String, content: String, villageId: String, paths: MutableList<String>,
        callback: Callback<BaseResult<Any>>
    ) {
        // An empty paths list takes the query-only overload; a single image is enough to switch to
        // multipart.
        if (paths.isEmpty()) {
            services.publishCircle(auth(tokenId), content, villageId).enqueue(callback)
        } else {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(PART_CONTENT, content)
            for (path in paths) {
                // Each image gets its own PART_IMAGES part, in the order of paths, named after the
                // local file.
                builder.addFormDataPart(PART_IMAGES, File(path).name, imageBody(path))
            }
            services.publishCircle(auth(tokenId), villageId, builder.build()).enqueue(callback)
        }
    }

    /**
     * The post uuid goes in the path; the body is the CircleComment as JSON (content, and
     * repliedName/repliedId when replying to a comment).
     */
    fun issueComments(
        tokenId: String, comment: CircleComment,
        callback: Callback<BaseResult<ResultFriendCircle.CommentListBean>>
    ) {
        // comment.uuid fills the path, and the same object is then serialised whole as the body.
        services.issueComments(auth(tokenId), comment.uuid, jsonBody(comment)).enqueue(callback)
    }

    fun deleteCircle(tokenId: String, uuid: String, callback: Callback<BaseResult<Any>>) {
        services.deleteCircle(auth(tokenId), uuid).enqueue(callback)
    }

    /**
     * Deletes one feed comment; the reply's data is the post's remaining comments. Generic
     * because the callers declare three different callback types.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> deleteComment(tokenId: String, uuid: String, comUuid: String, callback: Callback<T>) {
        (services.deleteComment(auth(tokenId), uuid, comUuid) as Call<T>).enqueue(callback)
    }

    fun praiseChange(tokenId: String, uuid: String, callback: Callback<BaseResult<Any>>) {
        services.praiseChange(auth(tokenId), uuid).enqueue(callback)
    }

    fun deleteCircleByAdmin(tokenId: String, uuid: String, callback: Callback<BaseResult<Any>>) {
        services.deleteCircleByAdmin(auth(tokenId), uuid).enqueue(callback)
    }
}
