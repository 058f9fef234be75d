/*
 * Screen for editing the user's nickname: the current value arrives in the "nickname" extra, is
 * shown with the cursor at its end, and can be cleared with one tap. Submitting a non-blank name
 * loads the stored UserCenterBean, sets its nickName and sends it with the stored access token
 * through CloudDao.updateUserInfo, with the activity calling the server itself rather than through
 * a presenter. On a SUCCESS reply the bean is saved, the new name is returned under the "nick"
 * extra with RESULT_OK, and the screen closes.
 */
package com.ralrotix.propertymanagement.ui.user

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.Toolbar
import android.text.TextUtils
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
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.UserCenterBean

import retrofit2.Call
import retrofit2.Response

class NickNameActivity : BaseActivity() {

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.user_activity_nick_name)
        val toolbar = findViewById<View>(R.id.nickName_top_layout).findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(toolbar)
        findViewById<View>(R.id.nickName_top_layout).findViewById<TextView>(R.id.tv_title).text = "修改昵称"
    }

    override fun initData() {
        val nickname = intent.getStringExtra("nickname")
        findViewById<EditText>(R.id.fl_et_nick).setText(nickname)
        // Setting the selection to the name's length puts the cursor after the last character, for
        // example at 5 for a five-letter name.
        findViewById<EditText>(R.id.fl_et_nick).setSelection(nickname.length)
    }

    override fun initEvent() {
        super.initEvent()
        findViewById<ImageView>(R.id.fl_iv_delect).setOnClickListener {
            findViewById<EditText>(R.id.fl_et_nick).setText("")
        }

        findViewById<Button>(R.id.ll_btn_sumbit).setOnClickListener {
            val et = findViewById<EditText>(R.id.fl_et_nick)
            val nickname = et.text.toString()
            // The blank check uses the trimmed text but the untrimmed text is sent, so "  Ann "
            // goes up with its spaces while "   " is refused.
            if (TextUtils.isEmpty(nickname.trim())) {
                toastMessage("用户名不能为空")
                return@setOnClickListener
            }
            uploadNickName(nickname)
        }
    }

    private fun uploadNickName(name: String) {
        // The full stored profile is passed with only nickName changed.
        val bean = EasySharedPreferences.load(UserCenterBean::class.java)
        bean.nickName = name

        CloudDao.updateUserInfo(EasySharedPreferences
                .load(UserBean::class.java).access_token, bean, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                response?.run {
                    // Any other status code leaves the screen open with no message; a 200 whose
                    // message is not SUCCESS shows its error text and keeps the screen open.
                    if (code() == 200 && body().message != "SUCCESS") {
                        toastMessage(body().error)
                    } else if (code() == 200) {
                        EasyToast.DEFAULT.show("修改成功")
                        // Saved locally only after a SUCCESS reply, so a failed request leaves the
                        // stored profile as it was.
                        bean.apply()
                        setResult(Activity.RESULT_OK, Intent().putExtra("nick", name))
                        finish()
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                EasyLog.DEFAULT.e("updateUserInfo——onFail：${t?.message}")
            }

            override fun onReQuest() {
                // Retries with the same name, reloading the profile and token from storage.
                uploadNickName(name)
            }

            override fun exitLogin() {
                // Logout is handed to the exit method inherited from BaseActivity.
                exit()
            }

        })
    }
}
