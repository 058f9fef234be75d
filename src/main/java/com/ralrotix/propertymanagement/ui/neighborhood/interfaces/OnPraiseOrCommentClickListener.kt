package com.ralrotix.propertymanagement.ui.neighborhood.interfaces

/**
 * Clicks on the praise and comment buttons of a post (FriendCircleAdapter's 4-argument form).
 */
interface OnPraiseOrCommentClickListener {
    fun onCommentClick(position: Int, uuid: String)
    fun onPraiseClick(position: Int, uuid: String)
}
