/*
 * Finds the launcher activity through the package manager's launch intent, builds it under
 * Robolectric and checks that it is LoginActivity with both form fields visible. The describe
 * helper walks the view tree depth first. It brackets the visible text of each TextView, or its
 * hint when the text is empty, and joins them so the printed line shows what the form displays.
 */
package com.ralrotix.propertymanagement

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.ralrotix.propertymanagement.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, which shows the login form, with
 * the backend stand-in running. The README's start command runs this class.
 */
class AppLaunchTest : BackendTest() {

    @Test
    fun launcherOpensLoginForm() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, resume and visible, so the fields can report isShown as true.
        val activity = Robolectric.buildActivity(type, intent).setup().get()

        assertEquals(LoginActivity::class.java, activity.javaClass)
        val name = activity.findViewById<EditText>(R.id.login_et_name)
        val password = activity.findViewById<EditText>(R.id.login_et_password)
        assertTrue(name.isShown && password.isShown)
        println("Started ${type.simpleName}: " + describe(activity.window.decorView))
        println("Backend stand-in on 127.0.0.1:${backend.port}; sign in as manager / abc123 (mobile 13800000001)")
    }

    private fun describe(view: View): String = when (view) {
        is android.view.ViewGroup -> (0 until view.childCount).map { describe(view.getChildAt(it)) }
            .filter { it.isNotEmpty() }.joinToString(" ")
        is android.widget.TextView -> if (view.isShown && (view.text.isNotEmpty() || view.hint != null))
            "[${view.text.ifEmpty { view.hint }}]" else ""
        else -> ""
    }
}
