/*
 * An interface with one method that takes no arguments and returns nothing, which implementers
 * override to react to a village switch.
 */
package com.ralrotix.propertymanagement.ui

interface ChangeVillageCallback {
    /**
     * 用于首页的切换小区
     */
    fun onChangeVillage()
}
