/*
 * Displays the activity_update_number layout as its whole screen; onCreate sets that content view
 * and does nothing else.
 */
package com.ralrotix.propertymanagement.ui.home.hotline

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.ralrotix.propertymanagement.R

class UpdateNumberActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_number)
    }
}
