/*
 * Login screen view contract adding a dialog for account-role rejections.
 */
package com.ralrotix.propertymanagement.ui.login

import com.ralrotix.propertymanagement.base.HandlerView

interface LoginView : HandlerView {
    fun showDialog(content: String)

}
