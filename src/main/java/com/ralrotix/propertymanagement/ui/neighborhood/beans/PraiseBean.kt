package com.ralrotix.propertymanagement.ui.neighborhood.beans

/**
 * One name in the praise (like) line of a post.
 */
class PraiseBean {
    var praiseUserName: String = ""
}
