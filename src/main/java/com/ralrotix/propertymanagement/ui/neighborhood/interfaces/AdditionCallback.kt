/*
 * Adds click callbacks for names, locations and links, and for deleting another user's comment, to
 * the base set in DefaultCallback.
 */
package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

interface AdditionCallback : DefaultCallback {

    //点击了评论中的人名或者回复人名或者被回复人名
    fun onTranslationCallback(position: Int, text: String)

    //点击了地理位置
    fun onLocationCallback(name: String, obj: Any)

    //点击了动态里面的链接
    fun onUrlClickCallback(position: Int, path: String)

    //删除别的用户评论
    fun onDeleteWithAdminCallback(position: Int, uuid: String)

}
