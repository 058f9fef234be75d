/*
 * Declares the Retrofit endpoints the app uses against its property-management backend: user
 * accounts and login, village notices, complaints, convenience hotlines, repair orders and
 * workers, votes, and the neighbour circle. Each method only builds a Call, and nothing is sent
 * until the caller runs execute or enqueue on it. The base URL, client and converter come from
 * whoever creates the implementation with Retrofit. Most calls take a token string that is passed
 * unchanged as the Authorization header, so the caller supplies the full header value. Every
 * response except refreshToken and queryWeatherInfo is decoded as a BaseResult wrapping the typed
 * payload.
 */
package com.ralrotix.propertymanagement.api

import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.CommentEntity
import com.ralrotix.propertymanagement.bean.HotLineBean
import com.ralrotix.propertymanagement.bean.NoticeBean
import com.ralrotix.propertymanagement.bean.PageData
import com.ralrotix.propertymanagement.bean.PersonBean
import com.ralrotix.propertymanagement.bean.RefreshTokenBean
import com.ralrotix.propertymanagement.bean.RepairPerson
import com.ralrotix.propertymanagement.bean.RepairTypeBean
import com.ralrotix.propertymanagement.bean.RepairsBean
import com.ralrotix.propertymanagement.bean.RoleAndRepairVo
import com.ralrotix.propertymanagement.bean.ServicesTypeBean
import com.ralrotix.propertymanagement.bean.SuggestionsBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean
import com.ralrotix.propertymanagement.bean.VillageBean
import com.ralrotix.propertymanagement.bean.WeatherBean
import com.ralrotix.propertymanagement.bean.WorkRoleBean
import com.ralrotix.propertymanagement.ui.neighborhood.beans.ResultFriendCircle

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Three names are overloaded: noticePublish, publishCircle and deleteComment. Kotlin picks the
 * overload by argument count and types, and each overload maps to its own request, so changing an
 * argument can switch which endpoint a call reaches.
 */
interface CloudServices {

    //----------------------------------------------UserCenter-------------------------------------

    @GET("propertyVillage/getVillage")
    fun queryBindVillagesInfo(@Header("Authorization") tokenId: String): Call<BaseResult<List<VillageBean>>>

    /**
     * The static headers declare JSON for the request and the response. The caller must already
     * have serialized the body as JSON, because Retrofit passes a raw RequestBody through without
     * converting it.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("vipRealInfo/submitRealInfo")
    fun authentication(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    @GET("user/findUserMessage")
    fun queryUserInfo(@Header("Authorization") tokenId: String): Call<BaseResult<UserCenterBean>>

    /**
     * Uses the same JSON conventions as authentication, but with PUT. The payload is typed Any, so
     * only the BaseResult envelope carries usable structure.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("user/updateUserMessage")
    fun updateUserInfo(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    //----------------------------------------------UserSystem-------------------------------------

    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("user/changePassword")
    fun updatePassword(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    /**
     * A form-encoded POST whose fields come entirely from params, with each entry becoming one
     * name=value pair. The Authorization value here is supplied separately from the usual tokenId,
     * and the reply is decoded straight into RefreshTokenBean without the BaseResult envelope.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun refreshToken(
        @Header("Authorization") authorization: String,
        @FieldMap params: Map<String, String>
    ): Call<RefreshTokenBean>

    /**
     * Sends no Authorization header and puts the three values in a form body. For example, "a",
     * "b" and "c" become username=a&password=b&deviceId=c.
     */
    @FormUrlEncoded
    @POST("login/in")
    fun login(
        @Field("username") userName: String,
        @Field("password") password: String,
        @Field("deviceId") deviceId: String
    ): Call<BaseResult<UserBean>>

    /**
     * The whole request address is taken from url at call time, so the caller builds the complete
     * path and query. No token header is sent.
     */
    @GET("")
    fun getMsgCode(@Url url: String): Call<BaseResult<String>>

    //手机验证码登录
    @FormUrlEncoded
    @POST("login/mobile")
    fun loginByMobile(
        @Field("mobile") mobile: String,
        @Field("smsCode") smsCode: String,
        @Field("deviceId") deviceId: String
    ): Call<BaseResult<UserBean>>

    /**
     * A form-encoded PUT. Each map entry becomes one form field, so the keys must be the field
     * names the endpoint expects.
     */
    @FormUrlEncoded
    @PUT("user/alterTelephone")
    fun changePhone(
        @Header("Authorization") tokenId: String,
        @FieldMap infos: Map<String, String>
    ): Call<BaseResult<Any>>

    /**
     * Sent without any token, since the form fields in info are the only input. The String payload
     * comes back inside BaseResult.
     */
    @FormUrlEncoded
    @PUT("user/forgotPassword")
    fun restPassword(@FieldMap info: Map<String, String>): Call<BaseResult<String>>


    //----------------------------------------------PublicNotice-------------------------------------

    @GET("msg/getNewMsg")
    fun queryNewNotices(
        @Header("Authorization") tokenId: String, @Query("vid") villageId: String
    ): Call<BaseResult<NoticeBean>>


    @GET("msg/detail")
    fun queryNoticeDetails(
        @Header("Authorization") tokenId: String,
        @Query("msgId") messageId: String
    ): Call<BaseResult<NoticeBean>>

    /**
     * Page and size are written exactly as given. For example, queryNotices(t, "1", "20", "5")
     * requests msg/page/list?page=1&size=20&vid=5 and gets back one PageData of notices.
     */
    @GET("msg/page/list")
    fun queryNotices(
        @Header("Authorization") tokenId: String, @Query("page") page: String,
        @Query("size") size: String,
        @Query("vid") villageId: String
    ): Call<BaseResult<PageData<NoticeBean>>>

    /**
     * Although the path is under msg, the result is a list of PersonBean for the given houseId.
     */
    @GET("msg/selectUserByHouseId")
    fun queryPersonsWithHouse(
        @Header("Authorization") tokenId: String, @Query("houseId") houseId: String
    ): Call<BaseResult<List<PersonBean>>>
    
    /**
     * The single msgId string goes out under the plural name msgIds. Retrofit URL-encodes it as
     * one value and does not split it.
     */
    @DELETE("msg/del")
    fun deleteNotice(
        @Header("Authorization") tokenId: String, @Query("msgIds") msgId: String
    ): Call<BaseResult<Any>>

    /**
     * A multipart POST with exactly one part. The caller must build the MultipartBody.Part,
     * including its form name and file name, because the annotation supplies neither.
     */
    @Multipart
    @POST("uploadFtp")
    fun upload(@Header("Authorization") tokenId: String, @Part file: MultipartBody.Part): Call<BaseResult<Any>>

    /**
     * This overload spreads the notice fields over the query string from map and sends images as
     * the raw body.
     */
    @POST("msg/insert")
    fun noticePublish(
        @Header("Authorization") tokenId: String,
        @QueryMap map: Map<String, String>,
        @Body images: RequestBody?
    ): Call<BaseResult<Any>>

    /**
     * This overload sends everything in a single body with no query map. Both overloads post to
     * msg/insert, so the one Kotlin picks decides whether the fields travel in the URL or in the
     * body.
     */
    @POST("msg/insert")
    fun noticePublish(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>


    //----------------------------------------------ComplaintAndAdvice-------------------------------------

    @GET("advice")
    fun queryComplaintAndAdviceThins(
        @Header("Authorization") tokenId: String, @Query("page") page: String,
        @Query("size") size: String,
        @Query("villageId") villageId: String, @Query("status") status: String
    ): Call<BaseResult<PageData<SuggestionsBean>>>

    @GET("advice/details")
    fun queryComplaintAndAdviceDetails(
        @Header("Authorization") tokenId: String, @Query("id") id: String
    ): Call<BaseResult<SuggestionsBean>>

    /**
     * A POST with no body. The reply text travels as a query parameter and is percent-encoded by
     * Retrofit, so a long reply lengthens the URL.
     */
    @POST("advice/reply")
    fun complaintAndAdviceReplied(
        @Header("Authorization") tokenId: String, @Query("id") id: String,
        @Query("reply") reply: String
    ): Call<BaseResult<Any>>

    /**
     * ----------------------------------------------SERVICE FACILITIES-------------------------------------
     */
    @GET("convenienceServiceType/findUseType")
    fun queryServicesType(): Call<BaseResult<List<ServicesTypeBean>>>

    /**
     * Filters hotlines by service type and village. Note that typeId is sent under the name
     * convenienceServiceTypeUuid.
     */
    @GET("convenienceService/findVillage")
    fun queryServicesHotLine(
        @Header("Authorization") tokenId: String, @Query("convenienceServiceTypeUuid") typeId: String,
        @Query("villageId") villageId: String
    ): Call<BaseResult<List<HotLineBean>>>

    /**
     * Create here and update below share the convenienceService path and the JSON headers. They
     * differ only in the verb, POST versus PUT.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("convenienceService")
    fun addServicesHotLine(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("convenienceService")
    fun updateServicesHotLine(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    /**
     * The uuid fills the path template and is encoded as one segment. For example, "abc" targets
     * convenienceService/abc.
     */
    @DELETE("convenienceService/{uuid}")
    fun deleteServiceHotLine(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String
    ): Call<BaseResult<Any>>

    /**
     * ----------------------------------------------RepairApply-------------------------------------
     */
    @GET("propertyRepairReport/findIndexRepairReport")
    fun queryRepairsThins(
        @Header("Authorization") tokenId: String, @Query("page") page: String,
        @Query("size") size: String,
        @Query("villageId") villageId: String, @Query("reportStatus") status: String
    ): Call<BaseResult<PageData<RepairsBean>>>

    /**
     * Takes the same parameters and returns the same result type as queryRepairsThins, but from a
     * different path. As there, status is sent as reportStatus.
     */
    @GET("propertyRepairReport/findMyPropertyRepairReport")
    fun queryMyRepairsThins(
        @Header("Authorization") tokenId: String, @Query("page") page: String,
        @Query("size") size: String,
        @Query("villageId") villageId: String, @Query("reportStatus") status: String
    ): Call<BaseResult<PageData<RepairsBean>>>

    @GET("propertyRepairReport/findOneRepairReport/{uuid}")
    fun queryRepairsDetails(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String
    ): Call<BaseResult<RepairsBean>>

    /**
     * Unlike the neighbouring JSON PUTs, this declares no static headers. The Content-Type sent is
     * whatever the caller's RequestBody carries, and the updated RepairsBean comes back in the
     * payload.
     */
    @PUT("propertyRepairReport/propertyWorkerProcessOrder")
    fun repairsThingsFinshed(
        @Header("Authorization") tokenId: String, @Body body: RequestBody
    ): Call<BaseResult<RepairsBean>>

    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("propertyVillage/updateRepair")
    fun updateRepair(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    @GET("propertyVillage/findVillageRepair")
    fun queryVillageRepair(
        @Header("Authorization") tokenId: String,
        @Query("villageId") villageId: String
    ): Call<BaseResult<List<RepairTypeBean>>>

    /**
     * Decodes into the same RepairTypeBean list as queryVillageRepair, so both responses must fit
     * that bean's fields.
     */
    @GET("propertyRole/villageRole")
    fun queryPropertyRole(
        @Header("Authorization") tokenId: String,
        @Query("villageId") villageId: String
    ): Call<BaseResult<List<RepairTypeBean>>>

    @GET("propertyVillage/roleAndRepair")
    fun queryRoleAndRepairWithVillage(
        @Header("Authorization") tokenId: String,
        @Query("villageId") villageId: String
    ): Call<BaseResult<List<RoleAndRepairVo>>>

    /**
     * Adds a worker from a body the caller has already serialized as JSON. updateWorkerBean below
     * follows the same convention with PUT on updateWorker.
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("propertyVillage/addWorker")
    fun addWorkerBean(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    /**
     * Looks up one worker by village and phone together. The result is a single WorkRoleBean, not
     * a list.
     */
    @GET("propertyVillage/findWorkerOne")
    fun queryPersonAllRole(
        @Header("Authorization") tokenId: String, @Query("villageId") villageId: String, @Query(
            "phone"
        ) phone: String
    ): Call<BaseResult<WorkRoleBean>>

    @Headers("Content-Type: application/json", "Accept: application/json")
    @PUT("propertyVillage/updateWorker")
    fun updateWorkerBean(@Header("Authorization") tokenId: String, @Body body: RequestBody): Call<BaseResult<Any>>

    /**
     * Here villageId is an Int, while other calls take a String. Retrofit writes it in its
     * toString form, so 7 is sent as villageId=7. The static JSON headers accompany a DELETE that
     * has no body parameter.
     */
    @DELETE("propertyVillage/deleteWorker")
    @Headers("Content-Type: application/json", "Accept: application/json")
    fun deletePersonWithVillage(
        @Header("Authorization") tokenId: String, @Query("phone") phone: String,
        @Query("villageId") villageId: Int
    ): Call<BaseResult<Any>>


    /**
     * Sends a size but no page parameter. The workers matching roleType arrive wrapped in
     * PageData.
     */
    @GET("propertyVillage/findVillageWorker")
    fun queryRepairRole(
        @Header("Authorization") tokenId: String,
        @Query("villageId") villageId: String, @Query("roleType") roleType: String, @Query("size") size: String
    ): Call<BaseResult<PageData<RepairPerson>>>


    /**
     * ----------------------------------------------Vote-------------------------------------
     */
    @GET("vote/details")
    fun queryCommentDetails(
        @Header("Authorization") tokenId: String, @Query("id") id: String
    ): Call<BaseResult<CommentEntity>>


    /**
     * A paged vote listing filtered by user, village and state. The state argument is sent under
     * the name status.
     */
    @GET("vote")
    fun queryComments(
        @Header("Authorization") tokenId: String,
        @Query("page") page: String,
        @Query("size") size: String,
        @Query("uid") userId: String,
        @Query("vid") villageId: String,
        @Query("status") state: String
    ): Call<BaseResult<PageData<CommentEntity>>>


    //----------------------------------------------Account-------------------------------------
    @GET("propertyRepairReport/findAllScore")
    fun queryIntegral(@Header("Authorization") tokenId: String): Call<BaseResult<Int>>

    /**
     * The villageId fills the path. The payload is typed Any, so the response carries no typed
     * data beyond the BaseResult envelope.
     */
    @GET("propertyWorker/isSuperAdmin/{villageId}")
    fun queryAdmin(
        @Header("Authorization") tokenId: String,
        @Path("villageId") villageId: String
    ): Call<BaseResult<Any>>

    /**
     * Deletes votes. It shares its name with the neighbour-circle deleteComment, which takes three
     * arguments, so adding a comUuid argument switches to that other endpoint.
     */
    @DELETE("vote/deletes")
    fun deleteComment(
        @Header("Authorization") tokenId: String,
        @Query("ids") ids: String
    ): Call<BaseResult<Any>>


    /**
     * All six vote values go out as query parameters of a POST with no body, and Retrofit
     * percent-encodes each one.
     */
    @POST("vote/addVote")
    fun addComment(
        @Header("Authorization") tokenId: String,
        @Query("title") title: String,
        @Query("multi") multi: String,
        @Query("endTime") endTime: String,
        @Query("cnts") cnts: String,
        @Query("villageId") villageId: String,
        @Query("res") res: String
    ): Call<BaseResult<Any>>


    /**
     * A token-only GET that returns the same RepairTypeBean list type as queryVillageRepair, but
     * without a village filter.
     */
    @GET("propertyRepair")
    fun queryVillageAllRepair(@Header("Authorization") tokenId: String): Call<BaseResult<List<RepairTypeBean>>>


    /**
     * Sends no token. The full address comes from url, with key, city and extensions appended as
     * query parameters, and the reply is decoded directly into WeatherBean instead of BaseResult.
     */
    @GET
    fun queryWeatherInfo(
        @Url url: String,
        @Query("key") key: String,
        @Query("city") city: String,
        @Query("extensions") extensions: String
    ): Call<WeatherBean>

    /**
     * A PUT that identifies the order only by the uuid in the path and has no body parameter.
     */
    @PUT("propertyRepairReport/propertyWorkerTakeOrder/{uuid}")
    fun grabThing(@Header("Authorization") tokenId: String, @Path("uuid") uuid: String): Call<BaseResult<Any>>


    /**
     * @Description: 朋友圈
     */

    @GET("propertySay/get/propertySay")
    fun queryFriendNews(
        @Header("Authorization") tokenId: String, @Query("page") page: String?, @Query(
            "size"
        ) size: String?, @Query("direction") direction: String?, @Query("villageId") villageId: String?
    ): Call<BaseResult<PageData<ResultFriendCircle>>>

    /**
     * @Description: 发布朋友圈
     */
    @POST("propertySay")
    fun publishCircle(
        @Header("Authorization") tokenId: String,
        @Query("content") content: String,
        @Query("villageId") villageId: String
    ): Call<BaseResult<Any>>

    /**
     * @Description: 发布带图片朋友圈
     */
    @POST("propertySay")
    fun publishCircle(
        @Header("Authorization") tokenId: String,
        @Query("villageId") villageId: String,
        @Body images: RequestBody?
    ): Call<BaseResult<Any>>

    /**
     * @Description: 发布评论
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("propertySay/add/comment/{uuid}")
    fun issueComments(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String,
        @Body body: RequestBody
    ): Call<BaseResult<ResultFriendCircle.CommentListBean>>

    /**
     * @Description: 删除自己发布朋友圈
     */
    @DELETE("propertySay/delete/user/propertySay/{uuid}")
    fun deleteCircle(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String
    ): Call<BaseResult<Any>>

    /**
     * @Description: 删除自己发布评论
     */
    @DELETE("propertySay/delete/comment/{uuid}")
    fun deleteComment(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String,
        @Query("comUuid") comUuid: String
    ): Call<BaseResult<List<ResultFriendCircle.CommentListBean>>>

    /**
     * @Description: 变更点赞状态
     */
    @POST("propertySay/like/{uuid}")
    fun praiseChange(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String
    ): Call<BaseResult<Any>>

    /**
     * @Description: 查询自己发布的邻居圈信息
     */
    @GET("propertySay/get/user/propertySay")
    fun queryMyFriendNews(
        @Header("Authorization") tokenId: String, @Query("page") page: String?, @Query(
            "size"
        ) size: String?, @Query("direction") direction: String?, @Query("villageId") villageId: String?
    ): Call<BaseResult<PageData<ResultFriendCircle>>>

    /**
     * @Description: 管理员删除朋友圈
     */
    @DELETE("propertySay/admin/delete/comment/{uuid}")
    fun deleteCircleByAdmin(
        @Header("Authorization") tokenId: String, @Path("uuid") uuid: String
    ): Call<BaseResult<Any>>

}
