/*
 * Third step of publishing a notice. onCreate decodes the JSON arguments into a receiver summary
 * and recipient data according to type, and initPage shows that summary. initEvent wires a photo
 * grid and the submit button. Photos chosen in the picker or preview come back through
 * onActivityResult into data, which the grid mirrors. On submit, title and content are filtered,
 * the photos in data are compressed into paths, and only after every file succeeds is
 * CloudDao.noticePublish called. The loading dialog opens before the request and is closed by the
 * success, failure and logout callbacks.
 */
package com.ralrotix.propertymanagement.ui.notice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haoge.easyandroid.easy.EasyLog
import com.haoge.easyandroid.easy.EasyPermissions
import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.R
import com.ralrotix.propertymanagement.api.CloudDao
import com.ralrotix.propertymanagement.base.BaseCallback
import com.ralrotix.propertymanagement.base.BaseFragment
import com.ralrotix.propertymanagement.base.BaseResult
import com.ralrotix.propertymanagement.bean.BuildBean
import com.ralrotix.propertymanagement.bean.PersonBean
import com.ralrotix.propertymanagement.bean.UserBean
import com.ralrotix.propertymanagement.bean.VillageBean

import java.io.File

import retrofit2.Call
import retrofit2.Response

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Request codes passed to startActivityForResult and matched in onActivityResult, to tell the
 * picker's result from the preview's result.
 */
private const val REQ_CHOOSE_PHOTO = 100
private const val REQ_PHOTO_PREVIEW = 200

class NoticePublish3Fragment : BaseFragment() {
    private var type = 0//发布类型:0:单元接收/1:个人接收/其他:公告
    /**
     * Comma-terminated id of the chosen unit. It is filled only for type 0 and sent as the ids
     * argument.
     */
    private var unitId = ""
    /**
     * Display text only, built from the des fields in onCreate: "building-unit" for type 0 and
     * "building-unit-floor-house" for type 1.
     */
    private var unitName = ""
    private var address = ""

    /**
     * Filled only for type 1. The ids of these persons become the ids argument, and their
     * usernames appear in the summary.
     */
    private val persons = mutableListOf<PersonBean>()
    /**
     * Read from the arguments only for types other than 0 and 1. It picks the summary label,
     * whether the photo grid is shown, and the ids sent.
     */
    private var target = 1

    /**
     * Selected photo paths in the order the grid shows them. The grid delegate and
     * onActivityResult keep it in sync, and compression reads from it.
     */
    val data = arrayListOf<String>()
    /**
     * Absolute paths of the compressed files uploaded by submit. Each compression run clears it
     * first.
     */
    val paths = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments every field keeps its default, so the page acts as type 0 with an
        // empty unitId and unitName.
        arguments?.let {
            type = it.getInt("type")
            if (type == 0) {
                val unitBean = Gson().fromJson(it.getString("unitBean"), BuildBean::class.java)
                // Example: a unit id of 12 gives "12,", the same comma-ended form that submit
                // builds for person ids.
                unitId = unitBean.id.toString() + ","
                val buildBean = Gson().fromJson(it.getString("buildBean"), BuildBean::class.java)
                unitName = "${buildBean.des}-${unitBean.des}"
            } else if (type == 1) {
                val unitBean = Gson().fromJson(it.getString("unitBean"), BuildBean::class.java)
                val buildBean = Gson().fromJson(it.getString("buildBean"), BuildBean::class.java)
                val floorBean = Gson().fromJson(it.getString("floorBean"), BuildBean::class.java)
                val houseBean = Gson().fromJson(it.getString("houseBean"), BuildBean::class.java)
                // Example: des values A, 2, 3 and 301 give "A-2-3-301".
                address =
                    "${buildBean.des}-${unitBean.des}-${floorBean.des}-${houseBean.des}"
                // The TypeToken keeps the generic element type, so Gson builds a List<PersonBean>
                // and not a list of maps.
                val personBeans: List<PersonBean> =
                    Gson().fromJson(it.getString("person"),
                        object : TypeToken<List<PersonBean>>() {}.type
                    )
                persons.addAll(personBeans)
            } else {
                // The "target" argument must be present and numeric. Otherwise the !! or toInt
                // throws and onCreate fails.
                target = it.getString("target")!!.toInt()//1:发送到手机/其他:发送到设备
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun initPage(savedInstanceState: Bundle?) {
        when (type) {
            0 -> {
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_type).text =
                    "单元接收"
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_details).text =
                    unitName
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_target).text =
                    EasySharedPreferences.load(VillageBean::class.java).villageName
            }
            1 -> {
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_type).text =
                    "个人接收"
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_target).text =
                    EasySharedPreferences.load(VillageBean::class.java).villageName
                // Each username is followed by a space, and the list is shown on a second line
                // under the address.
                val personStr = StringBuilder()
                for (person in persons) {
                    personStr.append("${person.username} ")
                }
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_details).text =
                    "$address\n$personStr"
            }
            else -> {
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_type).text = "公告"
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_target).text =
                    if (target == 1) "手机" else "设备"
                // Other types hide the details line. The photo grid is shown only when target is
                // 1, so for other targets data stays empty and no photos are sent.
                requireView().findViewById<TextView>(R.id.noticePublish_step3_tv_details).visibility =
                    View.GONE
                requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos).visibility =
                    if (target == 1) View.VISIBLE else View.GONE
            }
        }

    }

    override fun initEvent() {
        // A cap of 3 photos. It is reused as the max choose count for the picker and the preview,
        // so a selection cannot outgrow the grid.
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos).maxItemCount =
            3
        requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos)
            .setDelegate(object : BGASortableNinePhotoLayout.Delegate {
                override fun onClickNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    // The preview gets the whole list as both previewed and selected, starting at
                    // the tapped position. Its result returns under REQ_PHOTO_PREVIEW.
                    startActivityForResult(
                        BGAPhotoPickerPreviewActivity.IntentBuilder(context).previewPhotos(models)
                            .selectedPhotos(models).maxChooseCount(
                                requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos).maxItemCount
                            ).currentPosition(position)
                            .isFromTakePhoto(true)
                            .build(), REQ_PHOTO_PREVIEW
                    )
                }

                override fun onClickAddNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    models: ArrayList<String>?
                ) {
                    // Storage and camera permissions are asked for before the picker opens. If
                    // they are denied, only a toast is shown.
                    EasyPermissions.create(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                        .callback { granted ->
                            if (granted) {
                                // Photos taken with the camera from the picker are written to this
                                // directory under the external storage root.
                                val takePhotoDir =
                                    File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto")
                                // Seeding the picker with data makes it return the full new
                                // selection, which onActivityResult uses to replace data rather
                                // than append to it.
                                startActivityForResult(
                                    BGAPhotoPickerActivity.IntentBuilder(hostActivity).cameraFileDir(takePhotoDir)
                                        .maxChooseCount(
                                            requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos).maxItemCount
                                        )
                                        .selectedPhotos(data) // 当前已选中的图片路径集合
                                        .pauseOnScroll(true) // 滚动列表时是否暂停加载图片
                                        .build(), REQ_CHOOSE_PHOTO
                                )
                            } else {
                                toastMessage("您拒绝了「发布通知公告」所需要的相关权限!")
                            }
                        }
                        .request(hostActivity)
                }

                override fun onNinePhotoItemExchanged(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    fromPosition: Int,
                    toPosition: Int,
                    models: ArrayList<String>?
                ) {
                    // After a drag, the grid's new order is copied into data, so compression and
                    // upload follow the displayed order.
                    models?.let {
                        data.clear()
                        data.addAll(it)
                    }
                }

                override fun onClickDeleteNinePhotoItem(
                    sortableNinePhotoLayout: BGASortableNinePhotoLayout?,
                    view: View?,
                    position: Int,
                    model: String?,
                    models: ArrayList<String>?
                ) {
                    // Removes the thumbnail at position from the grid's own list.
                    requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos)
                        .removeItem(position)
                }
            })
        requireView().findViewById<Button>(R.id.noticePublish_btn_submit).setOnClickListener {
            // Any character outside the regex's allowed ranges is deleted, and the filtered text
            // is what gets sent.
            val title =
                requireView().findViewById<EditText>(R.id.notice_et_title).text.toString().replace(
                    "[^\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u0080-\\u009F\\u2000-\\u201f\\r\\n]".toRegex(),
                    ""
                )
            // If nothing printable is left after filtering and the filter removed something, the
            // input held only removed characters and spaces. That case gets the emoji message
            // rather than the empty-title message.
            if (TextUtils.isEmpty(title.trim())) {
                // Example: a title made only of removed characters filters to "", which differs
                // from the raw text, so the emoji toast is shown. A raw "   " filters to itself
                // and gets the empty-title toast.
                if (title != requireView().findViewById<EditText>(R.id.notice_et_title).text.toString()) toastMessage("通知公告不能包含表情") else toastMessage("请输入通知公告标题")
                return@setOnClickListener
            }
            // Content is filtered and checked the same way as the title.
            val content =
                requireView().findViewById<EditText>(R.id.noticePublish_et_content).text.toString()
                    .replace(
                        "[^\\u0020-\\u007E\\u00A0-\\u00BE\\u2E80-\\uA4CF\\uF900-\\uFAFF\\uFE30-\\uFE4F\\uFF00-\\uFFEF\\u0080-\\u009F\\u2000-\\u201f\\r\\n]".toRegex(),
                        ""
                    )
            if (TextUtils.isEmpty(content.trim())) {
                if (content != requireView().findViewById<EditText>(R.id.noticePublish_et_content).text.toString()) toastMessage("通知公告内容不能包含表情图片") else toastMessage("请输入通知公告内容")
                return@setOnClickListener
            }
            //开始压缩图片
            if (data.size > 0) {
                paths.clear()
                // Luban compresses each path in data into the getPath() directory. Files under 128
                // (kilobytes, per ignoreBy) are passed through uncompressed.
                Luban.with(context)
                    .load(data)
                    .ignoreBy(128)
                    .setTargetDir(getPath())
                    .setCompressListener(object : OnCompressListener {
                        // The counter belongs to this listener instance, so each tap of submit
                        // starts again from zero.
                        var count = 0
                        override fun onStart() {
                            showLoadingDialog()
                        }

                        override fun onSuccess(file: File) {
                            paths.add(file.absolutePath)
                            count++
                            if (count == data.size) {
                                submit(title, content)
                            }
                        }

                        // No upload happens after an error. Tapping submit again clears paths and
                        // restarts compression.
                        override fun onError(e: Throwable) {
                            hideLoadingDialog()
                            toastMessage("图片压缩异常！")
                            EasyLog.DEFAULT.e("图片压缩异常: ${e.message}")
                        }
                    })
                    .launch()
            } else {
                // With no photos there is no compression onStart, so the dialog is opened here.
                showLoadingDialog()
                submit(title, content)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQ_CHOOSE_PHOTO is the picker and REQ_PHOTO_PREVIEW is the preview opened from a
        // thumbnail. Both replace data wholesale and push it back into the layout.
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_CHOOSE_PHOTO) {
            // The selection is replaced, not appended, because the picker was seeded with the
            // current data.
            this.data.clear()
            val selectedPhotos =
                BGAPhotoPickerActivity.getSelectedPhotos(
                    data
                )
            this.data.addAll(selectedPhotos)
            // With exactly one path, a media-scan broadcast asks the system media store to index
            // that file.
            if (selectedPhotos.size == 1) {
                val intent =
                    Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                intent.data = Uri.fromFile(File(selectedPhotos[0]))
                hostActivity.sendBroadcast(intent)
            }
            // Pushes the list back into the grid so the display matches data.
            requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos)
                .data = this.data
        } else if (requestCode == REQ_PHOTO_PREVIEW) {
            // The selection returned from the preview replaces data.
            this.data.clear()
            this.data.addAll(BGAPhotoPickerActivity.getSelectedPhotos(data))
            requireView().findViewById<BGASortableNinePhotoLayout>(R.id.noticePublish_add_photos)
                .data = this.data
        }
    }

    /**
     * Returns "/property/image/" under the external storage root, with a trailing slash, and
     * creates any missing folders. The result of mkdirs is not checked.
     */
    fun getPath(): String {
        val path =
            Environment.getExternalStorageDirectory().absolutePath + "/property/image/"
        val file = File(path)
        file.mkdirs()
        return path
    }

    fun submit(title: String, content: String) {
        // Format of ids by type. Type 0 sends unitId. Type 1 ends each id with a comma, so ids 3
        // and 7 give "3,7," and an empty list gives "". Every other type sends target as text, for
        // example "1".
        val ids = when (type) {
            0 -> {
                unitId
            }
            1 -> {
                val personId = StringBuilder()
                for (person in persons) {
                    personId.append("${person.id},")
                }
                personId.toString()
            }
            2 -> {
                target.toString()
            }
            else -> {
                target.toString()
            }
        }

        // The token and village id are read from shared preferences on every call, including
        // retries.
        CloudDao.noticePublish(
            EasySharedPreferences.load(UserBean::class.java).access_token,
            title,
            content,
            type,
            ids,
            EasySharedPreferences.load(VillageBean::class.java).villageId,
            paths,
            object : BaseCallback<BaseResult<Any?>>() {
                override fun onSuccess(call: Call<BaseResult<Any?>>?, response: Response<BaseResult<Any?>>?) {
                    hideLoadingDialog()
                    // A null response or a code other than 200 only closes the dialog, with no
                    // message.
                    if (response != null && response.code() == 200) {
                        val result = response.body()
                        // Success requires the message to be exactly "SUCCESS". The host activity
                        // is then finished, which ends the flow. Any other message shows the
                        // server's error text.
                        if (result.message == "SUCCESS") {
                            toastMessage("发布成功")
                            hostActivity.finish()
                        } else {
                            toastMessage(result.error)
                        }

                    }
                }

                override fun onFail(call: Call<BaseResult<Any?>>?, t: Throwable?) {
                    // Cancels the failed call, closes the dialog and logs the error. No toast is
                    // shown.
                    call?.cancel()
                    hideLoadingDialog()
                    EasyLog.DEFAULT.e("noticePublish--onFail:" + t?.message)
                }

                override fun onReQuest() {
                    // Retries with the same title, content and current paths. The dialog stays
                    // open, because nothing hides it here.
                    submit(title, content)
                }

                override fun exitLogin() {
                    // The dialog is closed before exit(), so it is not left on screen.
                    hideLoadingDialog()
                    exit()
                }
            }
        )
    }

    /**
     * Layout whose views are looked up through requireView() throughout this fragment.
     */
    override fun getLayoutId(): Int {
        return R.layout.fragment_notice_publish3
    }


}
