/*
 * Screen for changing the account's contact phone number: it sets up the layout and title, loads
 * an image captcha, and passes the typed phone number to ChangeContactPresenter along with either
 * the image code or the SMS code. The presenter reports back through the ChangeContactView
 * callbacks, which move the SMS button between its disabled, counting and reset states. Views are
 * bound lazily, so none of them may be touched before setContentView runs in initView.
 */
package com.ralrotix.propertymanagement.ui.user

import android.annotation.SuppressLint
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.base.BaseActivity

class ChangeContactActivity : BaseActivity(), ChangeContactView {

    /**
     * Built with this activity as its view, so the presenter's toasts and result handling act on
     * this screen.
     */
    private val mPresenter = ChangeContactPresenter(this)
    /**
     * Each lookup runs on first access and is then cached, which is why these fields are only read
     * after the layout is set.
     */
    private val etMobile by lazy { findViewById<EditText>(R.id.rl_et_phone)  }
    private val etImgCode by lazy { findViewById<EditText>(R.id.rl_et_imgCode) }
    private val etSmsCode by lazy { findViewById<EditText>(R.id.rl_et_smsCode) }
    private val ivImgCode by lazy { findViewById<ImageView>(R.id.rl_iv_code) }
    private val tvSmsCode by lazy { findViewById<TextView>(R.id.rl_tv_getCode) }

    override fun createPresenters() = arrayOf(mPresenter)

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.user_activity_change_contact)
        val toolbar = findViewById<View>(R.id.changeContact_top_layout).findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(toolbar)
        findViewById<View>(R.id.changeContact_top_layout).findViewById<TextView>(R.id.tv_title).text = "修改联系人"
        etImgCode.hint = "图片验证码"
        etSmsCode.hint = "短信验证码"
        tvSmsCode.text = "点击获取"
        // Runs after setContentView, since ivImgCode is resolved from the inflated layout.
        refreshImgCode()
    }

    // The captcha is loaded once, in initView: a second request would replace the code the server keeps.
    override fun initData() {
    }

    override fun initEvent() {
        super.initEvent()

        ivImgCode.setOnClickListener { refreshImgCode() }
        // Sends the typed phone and image code as they are, without trimming; the submit button
        // below sends the SMS code instead.
        tvSmsCode.setOnClickListener {
            val phone = etMobile.text.toString()
            val imgCode = etImgCode.text.toString()
            mPresenter.getCode(phone, imgCode)
        }

        findViewById<Button>(R.id.fl_btn_sumbit).setOnClickListener {
            val phone = etMobile.text.toString()
            val smsCode = etSmsCode.text.toString()
            mPresenter.sumbit(phone, smsCode)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun getCodeBefor() {
        tvSmsCode.text = "60秒后重新获取"
        // A disabled view takes no clicks, so repeat SMS requests are blocked until getCodeAfter
        // enables it again.
        tvSmsCode.isEnabled = false
    }

    @SuppressLint("SetTextI18n")
    override fun getCoding(countdown: Int) {
        // For example, countdown 45 shows "45秒后重新获取".
        tvSmsCode.text = "${countdown}秒后重新获取"
    }

    override fun getCodeAfter() {
        tvSmsCode.isEnabled = true
        tvSmsCode.text = "点击获取"
    }

    private fun refreshImgCode() {
        // Image captcha must always be fetched fresh, so caching is disabled
        Glide.with(this).load(mPresenter.getImgCodePath())
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                .into(ivImgCode)
    }
}
