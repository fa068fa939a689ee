/*
 * Checks that isFabricEnabled returns exactly the flag given to the FabricActivityDelegate
 * constructor, built through a private subclass with "Main" as its second argument.
 */
package app.react

import com.facebook.react.ReactActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FabricActivityDelegateTest {
    private class Delegate(activity: ReactActivity, fabric: Boolean) :
        FabricActivityDelegate(activity, "Main", fabric)

    @Test
    fun answersTheFlagItWasBuiltWith() {
        assertTrue(Delegate(ReactActivity(), true).isFabricEnabled())
        assertFalse(Delegate(ReactActivity(), false).isFabricEnabled())
    }
}
