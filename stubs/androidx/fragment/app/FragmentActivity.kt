// Stand-in for AndroidX's FragmentActivity (not served as a jar here).
package androidx.fragment.app

import android.app.Activity

open class FragmentActivity : Activity() {
    /**
     * Wraps the activity only; tracks no fragments.
     */
    val supportFragmentManager by lazy { FragmentManager(this) }
}

/** Stand-in for AndroidX's FragmentManager: the activity that fragments are shown in. */
class FragmentManager(val activity: Activity)
