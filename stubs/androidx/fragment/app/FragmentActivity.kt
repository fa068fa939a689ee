// Stand-in for AndroidX's FragmentActivity (not served as a jar here); g0() is its fragment manager.
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity() {
    private val fragmentManager by lazy { FragmentManager(this) }

    fun g0(): FragmentManager = fragmentManager
}

/** Stand-in for AndroidX's FragmentManager: the activity that fragments are shown in. */
class FragmentManager(val activity: Activity)
