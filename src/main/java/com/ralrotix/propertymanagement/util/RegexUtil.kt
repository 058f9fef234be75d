/*
 * Validates form input against fixed patterns. Each check compiles its pattern on every call and
 * needs the whole string to match.
 */
package com.ralrotix.propertymanagement.util

object RegexUtil {
    private val username_regex = "^[a-zA-Z][a-zA-Z0-9_]{6,11}\$"
    /**
     * \w allows letters, digits and underscore, so 6 to 12 such characters pass.
     */
    private var password_regex = "^\\w{6,12}\$"
    /**
     * Exactly 11 digits, the first being 1.
     */
    private var telephone_regex = "^1\\d{10}\$"
    private var imgCode_regex = "^\\d{4}\$"
    private var smsCode_regex= "^\\w{6,12}\$"

    fun checkPassword(pwd : String) : Boolean{
        return pwd.matches(password_regex.toRegex())
    }
    fun checkPhoneNumber(pnumber : String):Boolean{
        return pnumber.matches(telephone_regex.toRegex())
    }
    fun checkImgCode(code:String):Boolean{
        return code.matches(imgCode_regex.toRegex())
    }
    fun checkSmgCode(smgCode: String):Boolean{
        return smgCode.matches(smsCode_regex.toRegex())
    }
}
