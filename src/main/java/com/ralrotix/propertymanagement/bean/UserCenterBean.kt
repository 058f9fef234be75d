/*
 * Holds account profile fields in a PreferenceSupport subclass stored under the name
 * UserCenterBean; some fields are typed Any? and default to null.
 */
package com.ralrotix.propertymanagement.bean

import com.haoge.easyandroid.easy.PreferenceRename
import com.haoge.easyandroid.easy.PreferenceSupport

@PreferenceRename(value = "UserCenterBean")
class UserCenterBean : PreferenceSupport() {
    var accountLocked: Boolean = false
    var avatar: String? = null
    /**
     * Any? leaves these values untyped, so callers must cast them.
     */
    var deviceId: Any? = null
    var realinfo: Boolean = false
    var referTelephone: Any? = null
    var roleName: Any? = null
    var sex: Boolean = false
    var username: String = ""
    var nickName: String? = ""
    var birthday: String? = ""
    var telephone: String = ""
}
