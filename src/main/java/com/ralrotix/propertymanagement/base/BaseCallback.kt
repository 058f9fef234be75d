/*
 * Adapts a Retrofit Callback so subclasses handle token expiry in one place: a 401 reply triggers
 * CloudDao.refreshToken with the stored refresh token. A 200 refresh writes both new tokens into
 * the stored UserBean and then calls onReQuest. Every other status code is passed on to onSuccess
 * unchanged, and transport failures of the first call go straight to onFail with its Call.
 */
package com.ralrotix.propertymanagement.base

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.bean.RefreshTokenBean
import com.ralrotix.propertymanagement.bean.UserBean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class BaseCallback<T> : Callback<T> {
    override fun onFailure(call: Call<T>?, t: Throwable?) {
        onFail(call, t)
    }

    override fun onResponse(call: Call<T>?, response: Response<T>?) {
        // A null response calls no hook at all, so the subclass hears nothing for that request.
        response?.apply {
            when (code()) {
                // On a 401 the original response is dropped. Subclasses hear back through
                // onReQuest (refresh succeeded), exitLogin (refresh got 401) or onFail (any other
                // refresh outcome).
                401 -> {
                    val userBean = EasySharedPreferences.load(UserBean::class.java)
                    CloudDao.refreshToken(userBean.refresh_token, object : Callback<RefreshTokenBean> {
                                override fun onFailure(call: Call<RefreshTokenBean>?, t: Throwable?) {
                                    EasyLog.DEFAULT.e("token失效且无法刷新")
                                    onFail(null, t)
                                }

                                override fun onResponse(call: Call<RefreshTokenBean>?, response: Response<RefreshTokenBean>?) {
                                    response?.apply {
                                        when (code()) {
                                            200 -> {
                                                val bean = body()!!
                                                // UserBean is loaded again instead of reusing
                                                // userBean, and apply() runs before onReQuest, so
                                                // anything onReQuest reads from preferences already
                                                // sees the new access and refresh tokens.
                                                val userBean2 = EasySharedPreferences.load(UserBean::class.java)
                                                userBean2.access_token = bean.access_token
                                                userBean2.refresh_token = bean.refresh_token
                                                userBean2.apply()
                                                onReQuest()
                                            }
                                            401 -> exitLogin()

                                            else -> {
                                                EasyLog.DEFAULT.e("token失效且刷新失败")
                                                onFail(null, Throwable("token失效且刷新失败"))
                                            }
                                        }
                                    }
                                }
                            })
                }
                else -> {
                    // Any other code lands here, including 404 or 500, so onSuccess must check
                    // response.code() itself; errorText in BaseResult turns such a reply into
                    // display text.
                    onSuccess(call, response)
                }
            }
        }

    }

    abstract fun onFail(call: Call<T>?, t: Throwable?)

    abstract fun onSuccess(call: Call<T>?, response: Response<T>?)

    abstract fun exitLogin()

    abstract fun onReQuest()
}
