package com.ralrotix.propertymanagement.ui.home.complaint_and_advice

/**
 * Bundle key written by newInstance and read in onCreate.
 */
internal const val ARG_STATE= "state"
