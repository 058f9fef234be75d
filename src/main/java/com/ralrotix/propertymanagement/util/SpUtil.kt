/*
 * Saves user profile fields through EasySharedPreferences by copying them onto the instance that
 * load returns.
 */
package com.ralrotix.propertymanagement.util

import com.haoge.easyandroid.easy.EasySharedPreferences
import com.ralrotix.propertymanagement.bean.UserCenterBean

 object SpUtil {


     fun saveUserCenterBean(value: UserCenterBean){
        // Only the listed fields are copied, and other properties of the loaded instance keep
        // their current values. apply() is then called on that instance.
        EasySharedPreferences
            .load(UserCenterBean::class.java)
            .also {
             it.avatar = value.avatar
               it.nickName = value.nickName
               it.accountLocked = value.accountLocked
               it.birthday = value.birthday
              it.deviceId = value.deviceId
               it.realinfo = value.realinfo
              it.referTelephone = value.referTelephone
               it.roleName = value.roleName
               it.sex = value.sex
              it.telephone = value.telephone
              it.username = value.username

            }.apply()


    }
}
