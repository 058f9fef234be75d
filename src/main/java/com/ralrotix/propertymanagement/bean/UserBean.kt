/*
 * Keeps token, profile and login fields in a PreferenceSupport subclass, which the annotation
 * above the class stores under the name UserBean.
 */
package com.ralrotix.propertymanagement.bean

import com.haoge.easyandroid.easy.PreferenceIgnore
import com.haoge.easyandroid.easy.PreferenceRename
import com.haoge.easyandroid.easy.PreferenceSupport

@PreferenceRename(value = "UserBean")
class UserBean : PreferenceSupport() {

    var access_token: String = ""

    var communityId: Int = 0

    var expires_in: Int =0
    var refresh_token: String = ""

    var headImageUrl: String? = ""
    var nickName: String = ""
    /**
     * Skipped when stored, so roles start as an empty list after loading.
     */
    @PreferenceIgnore
    var roles: MutableList<String> = arrayListOf()
    var username: String = ""
    var password: String = ""
    var mobile: String = ""
    var isInit: Boolean = false
}
