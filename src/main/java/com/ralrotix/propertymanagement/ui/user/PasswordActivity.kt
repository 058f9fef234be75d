/*
 * Lets a signed-in user change their password. Each of the three password fields has an icon that
 * switches it between masked and plain text. The update button checks the inputs in a fixed order
 * and then calls CloudDao.updatePassword with the access token from the stored UserBean. The
 * callback closes the screen when the message is "SUCCESS" and shows an error toast otherwise,
 * repeats the same request from onReQuest, and passes exitLogin on to exit(). The listeners look
 * up their views by id on every click, so they rely on the layout that initView sets.
 */
package com.ralrotix.propertymanagement.ui.user

import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.haoge.easyandroid.easy.EasyToast
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.base.errorText
import com.ralrotix.propertymanagement.bean.UserBean
import retrofit2.Call
import retrofit2.Response

class PasswordActivity :BaseActivity() {
    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_password)
        // The toolbar and the title are looked up inside password_top_layout, not in the whole
        // window.
        val topLayout =findViewById<View >(R.id.password_top_layout)
        val toolbar = topLayout.findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(toolbar)
        val title = topLayout.findViewById<TextView>(R.id.tv_title)
        // Sets the title to "Change password".
        title.text = "修改密码"
    }

    override fun initData() {
    }

    override fun initEvent() {
        super.initEvent()
        //旧密码
        findViewById<ImageView>(R.id.rl_iv_oldpsdoff).setOnClickListener(object : View.OnClickListener {
            // Each listener keeps its own isShow flag, starting at false, so the first click on an
            // icon always takes the else branch and shows that field as plain text. The three
            // flags are never shared.
            var isShow = false

            override fun onClick(v: View?) {
                if (isShow) {
                    findViewById<ImageView>(R.id.rl_iv_oldpsdoff).setImageResource(R.mipmap.user_psd_close)
                    val text = findViewById<EditText>(R.id.rl_et_oldpsd)
                    text.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    findViewById<ImageView>(R.id.rl_iv_oldpsdoff).setImageResource(R.mipmap.user_psd_show)
                    val text = findViewById<EditText>(R.id.rl_et_oldpsd)
                    text.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                // The flag flips only after the icon and the transformation have been applied, so
                // the next click reverses this one.
                isShow = !isShow
            }
        })
        //新密码
        findViewById<ImageView>(R.id.rl_iv_newpsdoff).setOnClickListener(object : View.OnClickListener {
            // Same toggle as for the old password, applied to the new-password field and its icon.
            var isShow = false

            override fun onClick(v: View?) {
                if (isShow) {
                    findViewById<ImageView>(R.id.rl_iv_newpsdoff).setImageResource(R.mipmap.user_psd_close)
                    val text = findViewById<EditText>(R.id.rl_et_newpsd)
                    text.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    findViewById<ImageView>(R.id.rl_iv_newpsdoff).setImageResource(R.mipmap.user_psd_show)
                    val text = findViewById<EditText>(R.id.rl_et_newpsd)
                    text.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                isShow = !isShow
            }
        })
        //二次确认新密码
        findViewById<ImageView>(R.id.rl_iv_confirmoff).setOnClickListener(object : View.OnClickListener {
            // Same toggle again, applied to the confirmation field and its icon.
            var isShow = false

            override fun onClick(v: View?) {
                if (isShow) {
                    findViewById<ImageView>(R.id.rl_iv_confirmoff).setImageResource(R.mipmap.user_psd_close)
                    val text = findViewById<EditText>(R.id.rl_et_confirm)
                    text.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    findViewById<ImageView>(R.id.rl_iv_confirmoff).setImageResource(R.mipmap.user_psd_show)
                    val text = findViewById<EditText>(R.id.rl_et_confirm)
                    text.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                isShow = !isShow
            }
        })
        findViewById<Button>(R.id.ll_btn_update).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val oldPsd = findViewById<EditText>(R.id.rl_et_oldpsd).text.toString()
                val newPsd = findViewById<EditText>(R.id.rl_et_newpsd).text.toString()
                val confirmPsd = findViewById<EditText>(R.id.rl_et_confirm).text.toString()
                // The checks run in order, and the first one that fails shows a toast and returns
                // without sending anything.
                if (TextUtils.isEmpty(oldPsd)) {
                    EasyToast.DEFAULT.show("旧密码不能为空")
                    return
                }
                if (TextUtils.isEmpty(newPsd)) {
                    EasyToast.DEFAULT.show("新密码不能为空")
                    return
                }
                // Only the new-password field is cleared here. For example, old "abc" and new
                // "abc" give the toast and an empty new field, while the confirmation field keeps
                // "abc".
                if (newPsd == oldPsd) {
                    EasyToast.DEFAULT.show("请输入一个新密码")
                    findViewById<EditText>(R.id.rl_et_newpsd).setText("")
                    return
                }
                // An empty confirmation and a confirmation that differs from the new password both
                // get the same toast.
                if (TextUtils.isEmpty(confirmPsd) || confirmPsd != newPsd) {
                    EasyToast.DEFAULT.show("请再次确认密码")
                    return
                }
                // After the check above, confirmPsd equals newPsd, so passing either one sends the
                // same value.
                updatePassword(oldPsd, confirmPsd)

            }
        })
    }

    /**
     * 修改密码
     */
    private fun updatePassword(oldPassword: String, newPassword: String) {
        // The token is loaded again on every call, so a retry from onReQuest uses whatever token
        // is stored at that moment.
        val accessToken = EasySharedPreferences.load(UserBean::class.java).access_token
        CloudDao.updatePassword(accessToken, oldPassword, newPassword, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                // A null response is ignored and shows no message.
                if (response != null) {
                    // Only a 200 whose body message is exactly "SUCCESS" closes the screen. Any
                    // other 200 shows result.error.
                    if (response.code() == 200) {
                        val result: BaseResult<Any> = response.body()
                        if (result.message == "SUCCESS") {
                            toastMessage("密码修改成功")
                            finish()
                        } else {
                            toastMessage(result.error)
                        }
                    } else {
                        // For non-200 codes the error text comes from errorBody, parsed by Gson
                        // into a raw BaseResult, because body() carries no content here; a body
                        // that is not one shows the status instead.
                        toastMessage(response.errorText())
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                // A failure is only logged, and the user sees no toast.
                EasyLog.DEFAULT.e("updatePassword——onFail：${t?.message}")
            }

            override fun onReQuest() {
                // The retry uses the same two passwords and creates a new callback for each
                // attempt.
                updatePassword(oldPassword, newPassword)
            }

            override fun exitLogin() {
                exit()
            }
        })
    }

}
