// Stand-in for AndroidX's CustomTabsIntent (not served as a jar here): opens the uri in a browser.
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor() {
    class Builder {
        fun build(): CustomTabsIntent = CustomTabsIntent()
    }

    fun launchUrl(context: Context, url: Uri) {
        // Plain ACTION_VIEW, without the Custom Tabs extras AndroidX adds.
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
    }
}
