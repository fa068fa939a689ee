// Stand-in for React Native's ReactActivity (a host framework, not served as a jar here).
package com.facebook.react

import android.app.Activity

/**
 * Empty; hosts no React Native app, unlike React Native's.
 */
open class ReactActivity : Activity()
