/*
 * Describes a repair type entry; only selected can change, and it counts in generated equality.
 */
package com.ralrotix.propertymanagement.bean

data class RepairTypeBean(
        val type: String,
        val name: String,
        val imageUrl: String,
        val canDelete:Boolean,
        var selected: Boolean,
        val resId: Int
) {

}
