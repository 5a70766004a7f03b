/*
 * The application class; Hilt builds the app-wide dependency component from it.
 */
package com.quadara.ai

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class ApalApplication : Hilt_ApalApplication()
