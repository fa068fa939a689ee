// Stand-in for React Native's ReactActivityDelegate (a host framework, not served as a jar here).
package com.facebook.react

open class ReactActivityDelegate(
    protected val activity: ReactActivity,
    val mainComponentName: String
) {
    open fun isFabricEnabled(): Boolean = false
}
