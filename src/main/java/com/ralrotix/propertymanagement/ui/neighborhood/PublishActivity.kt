/*
 * Lets the user write a text post with up to nine photos and publish it to the stored village,
 * finishing with RESULT_OK so the caller can reload. Photos are picked and previewed through the
 * BGA photo picker screens, whose results replace the data list of original paths and refresh the
 * nine-photo grid. On publish, each photo is compressed with Luban into the directory from path,
 * and the compressed files collect in paths. publishCircle sends them with the text once every
 * file has succeeded; without photos the text is sent directly.
 */
package com.ralrotix.propertymanagement.ui.neighborhood

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout

import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasyPermissions
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseActivity
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean

import java.io.File

import org.jetbrains.anko.find

import retrofit2.Call
import retrofit2.Response

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

private const val REQ_PHOTO_PREVIEW = 200
private const val REQ_CHOOSE_PHOTO = 100

class PublishActivity : BaseActivity() {
    /**
     * Original paths of the chosen photos in grid order; picker, preview and reorder results
     * overwrite it.
     */
    internal val data = ArrayList<String>()
    /**
     * Compressed copies of data produced on publish; cleared before each compression run and
     * uploaded by publishCircle.
     */
    internal val paths: MutableList<String> = ArrayList()
    /**
     * Resolved lazily because the view exists only after initView calls setContentView; reading it
     * earlier would fail to find it.
     */
    internal val mPhotosSnpl: BGASortableNinePhotoLayout by lazy { find<BGASortableNinePhotoLayout>(R.id.snpl_moment_add_photos) }

    override fun initData() {

    }

    override fun initView() {
        initStatusBar()
        setContentView(R.layout.activity_publish)
        val top = find<View>(R.id.publish_top_layout)
        val tbTool: Toolbar = top.findViewById<Toolbar>(R.id.tb_toolbar)
        initToolBar(tbTool)
        val tvTitle: TextView = top.findViewById<TextView>(R.id.tv_title)
        tvTitle.text = "发布心情"
        val tvRight: TextView = top.findViewById<TextView>(R.id.tv_rightmenu)
        tvRight.text = "发布"
        tvRight.visibility = View.VISIBLE

    }

    override fun initEvent() {
        super.initEvent()
        mPhotosSnpl.setDelegate(object : BGASortableNinePhotoLayout.Delegate {
            override fun onClickAddNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, models: ArrayList<String>?) {
                // The picker opens only after the storage and camera permissions are all granted.
                // It preselects the current data, caps choices at nine and stores camera shots in
                // BGAPhotoPickerTakePhoto on external storage.
                EasyPermissions.create(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .callback { granted ->
                            if (granted) {
                                val takePhotoDir = File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto")
                                val photoPickerIntent = BGAPhotoPickerActivity.IntentBuilder(this@PublishActivity)
                                        .cameraFileDir(takePhotoDir)
                                        .maxChooseCount(9)
                                        .selectedPhotos(data)
                                        .pauseOnScroll(false)
                                        .build()
                                startActivityForResult(photoPickerIntent, REQ_CHOOSE_PHOTO)
                            } else {
                                toastMessage("您拒绝了「发布心情」所需要的相关权限!")
                            }
                        }
                        .request(hostActivity)
            }

            override fun onClickNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
                // Previews the grid's photos from the tapped one, with the same list as the
                // selection; the edited selection comes back under REQ_PHOTO_PREVIEW.
                val photoPickerPreviewIntent = BGAPhotoPickerPreviewActivity.IntentBuilder(this@PublishActivity)
                        .previewPhotos(models)
                        .selectedPhotos(models)
                        .maxChooseCount(mPhotosSnpl.getMaxItemCount())
                        .currentPosition(position)
                        .isFromTakePhoto(false)
                        .build()
                startActivityForResult(photoPickerPreviewIntent, REQ_PHOTO_PREVIEW)
            }

            override fun onNinePhotoItemExchanged(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, fromPosition: Int, toPosition: Int, models: ArrayList<String>?) {
                // Keeps data in the grid's new order after a drag, so compression and upload
                // follow what the user sees.
                models?.run {
                    data.clear()
                    data.addAll(models)
                }
            }

            override fun onClickDeleteNinePhotoItem(sortableNinePhotoLayout: BGASortableNinePhotoLayout?, view: View?, position: Int, model: String?, models: ArrayList<String>?) {
                mPhotosSnpl.removeItem(position)
            }

        })
        find<View>(R.id.publish_top_layout).findViewById<TextView>(R.id.tv_rightmenu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val etInfo = find<EditText>(R.id.publish_ll_et_info)
                var info = etInfo.text.toString()
                // Text that is blank after trimming is sent as an empty string and is accepted
                // only with at least one photo; non-blank text is sent untrimmed. Example: "  "
                // with no photos toasts and returns, while "  " with two photos posts "" plus both
                // photos.
                if (TextUtils.isEmpty(info.trim())) {
                    info = ""
                    if (data.size == 0) {
                        toastMessage("请输入内容！")
                        return
                    }
                }
                hideInputMethod()
                if (data.size > 0) {
                    //压缩并上传照片
                    paths.clear()
                    Luban.with(this@PublishActivity)
                            .load(data)
                            .ignoreBy(128) // 支持忽略大小
                            .setTargetDir(path) // 缓存压缩图片路径
                            .setCompressListener(object : OnCompressListener {

                                // Counts successful compressions; publishCircle is called once,
                                // when the count reaches data.size, for example on the third
                                // success for three photos. An error only hides the dialog and
                                // toasts, so that run cannot reach data.size and nothing is
                                // posted.
                                var count: Int = 0
                                override fun onStart() {
                                    showLoadingDialog()
                                }

                                override fun onSuccess(file: File) {
                                    // 压缩成功后调用，返回压缩后的图片文件
                                    paths.add(file.absolutePath)
                                    if (++count == data.size) {
                                        //照片处理完毕
                                        publishCircle(info)
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    // 当压缩过去出现问题时调用
                                    hideLoadingDialog()
                                    toastMessage("图片压缩异常！")
                                    EasyLog.DEFAULT.e("图片压缩异常: ${e.message}")
                                }
                            }).launch()
                } else {
                    publishCircle(info)
                }
            }
        })
    }

    internal fun publishCircle(info: String) {
        // Sends the text, the stored village id and the compressed paths with the saved token.
        // Success sets RESULT_OK and finishes, and NeighborhoodFragment answers that by reloading
        // its feed.
        CloudDao.publishCircle(EasySharedPreferences.load(UserBean::class.java).access_token, info, EasySharedPreferences.load(VillageBean::class.java).villageId.toString(), paths, object : BaseCallback<BaseResult<Any>>() {
            override fun onSuccess(call: Call<BaseResult<Any>>?, response: Response<BaseResult<Any>>?) {
                hideLoadingDialog()
                response?.run {
                    if (code() == 200) {
                        val body = body()
                        if (body.message == "SUCCESS") {
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            toastMessage(body.error)
                        }
                    }
                }
            }

            override fun onFail(call: Call<BaseResult<Any>>?, t: Throwable?) {
                call?.run { cancel() }
                EasyLog.DEFAULT.e("publishCircle——onFail：${t?.message}")
                hideLoadingDialog()
            }

            override fun onReQuest() {
                publishCircle(info)
            }

            override fun exitLogin() {
                hideLoadingDialog()
                exit()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_CHOOSE_PHOTO) {
            this.data.clear()
            val photos = BGAPhotoPickerActivity.getSelectedPhotos(data)
            this.data.addAll(photos)
            // When exactly one photo comes back, a media-scan broadcast is sent for its file.
            if (photos.size == 1) {
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                val contentUri = Uri.fromFile(File(photos[0]))
                scanIntent.setData(contentUri)
                sendBroadcast(scanIntent)
            }
            mPhotosSnpl.setData(this.data)
        } else if (requestCode == REQ_PHOTO_PREVIEW) {
            this.data.clear()
            this.data.addAll(BGAPhotoPickerActivity.getSelectedPhotos(data))
            mPhotosSnpl.setData(this.data)
        }
    }

    internal val path: String
        get() {
            // Builds <external storage>/property/image/ with a trailing slash and creates the
            // directories on every read; mkdirs does nothing if they already exist. It is used as
            // Luban's target directory.
            val abPath = Environment.getExternalStorageDirectory()
            val path = "${abPath.absolutePath}/property/image/"
            File(path).mkdirs()
            return path
        }

}
