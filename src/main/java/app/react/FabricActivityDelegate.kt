/*
 * Makes the React Native activity delegate report Fabric as enabled or disabled from a flag fixed
 * at construction.
 */
package app.react

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

abstract class FabricActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    private val fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName) {

    override fun isFabricEnabled(): Boolean {
        return fabricEnabled
    }
}
