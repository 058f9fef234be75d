/*
 * Declares the lot backend's only endpoint, a POST with no body that carries pid and type as query
 * parameters.
 */
package com.ralrotix.propertymanagement.api

import com.ralrotix.propertymanagement.base.LotResult
import com.ralrotix.propertymanagement.bean.StructResult

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

interface LotService {

    @POST("village/struct/load")
    fun queryCommunityStructure(
        @Query("pid") pid: String,
        @Query("type") type: String
    ): Call<LotResult<StructResult>>

}
