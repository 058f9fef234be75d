/*
 * Stores a village's position, id, name and administrator flag through PreferenceSupport, under
 * the name VillageBean.
 */
package com.ralrotix.propertymanagement.bean

import com.haoge.easyandroid.easy.PreferenceRename
import com.haoge.easyandroid.easy.PreferenceSupport

@PreferenceRename(value = "VillageBean")
class VillageBean : PreferenceSupport() {
    var position: Int = 0
    var villageId: Int = 0
    var villageName: String = ""
    var isAdministrator: Boolean = false
}
