/*
 * Runs as a photo-picking dialog: started with the int extra "type" equal to TYPE_PHOTO, it shows
 * buttons to take a photo, pick one or close. A successful EasyPhoto callback returns RESULT_OK
 * with the file's absolute path under "result". Errors are logged and closing just finishes,
 * leaving the caller the default RESULT_CANCELED; any other type shows no layout.
 */
package com.ralrotix.propertymanagement.base

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasyPhoto
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.util.StatusBarUtil

/**
 * Value of the "type" extra that selects the photo layout in initData.
 */
const val TYPE_PHOTO = 200

class DialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initView precedes initData, so the window flags are set before setContentView.
        initView()
        initData()
    }

    fun initView() {
        initStatusBar()
    }

    fun initData() {
        // A missing extra reads as -1 and, like any value other than 200, falls into the empty
        // else branch.
        when (intent.getIntExtra("type", -1)) {
            TYPE_PHOTO -> {
                setContentView(R.layout.customdialog_photo_layout)
                val takePhotoTV = findViewById<TextView>(R.id.dialog_ll_tv_takePhoto)
                takePhotoTV.setOnClickListener {
                    EasyPhoto()
                            .setCallback { photo -> // 回调（参数：File，File的AbsolutePath）
                                setResult(Activity.RESULT_OK, intent.putExtra("result", photo.absolutePath))
                                finish()
                            }
                            .setError { e -> // 出错回调
                                EasyLog.DEFAULT.e("拍照出现问题：" + e.message)
                                finish()
                            }
                            .takePhoto(this)
                }

                val selectPhotoTV = findViewById<TextView>(R.id.dialog_ll_tv_select)
                selectPhotoTV.setOnClickListener {
                    EasyPhoto()
                            .setCallback { photo -> // 回调（参数：File，File的AbsolutePath）
                                setResult(Activity.RESULT_OK, intent.putExtra("result", photo.absolutePath))
                                finish()
                            }
                            .setError { e -> // 出错回调
                                EasyLog.DEFAULT.e("选择照片异常：" + e.message)
                                finish()
                            }
                            .selectPhoto(this@DialogActivity)
                }

                val closeIV = findViewById<ImageView>(R.id.dialog_ll_iv_close)
                closeIV.setOnClickListener { finish() }
            }
            else -> {
            }
        }
    }

    fun initStatusBar() {
        // Below API 23 the status bar is left unchanged.
        if (Build.VERSION.SDK_INT >= 23) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
            StatusBarUtil.MIUISetStatusBarLightMode(this, true)
            // This assignment replaces the flags set above, keeping fullscreen layout and adding
            // dark status bar icons for the transparent bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }
}
