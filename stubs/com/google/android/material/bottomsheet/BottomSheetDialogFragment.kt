// Stand-in for Material's BottomSheetDialogFragment (not served as a jar here): l2 shows the
// fragment's view in a dialog, i2 sets whether it can be cancelled, Y1 dismisses it.
package com.google.android.material.bottomsheet

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager

open class BottomSheetDialogFragment {
    private var context: Context? = null
    private var dialog: Dialog? = null
    private var cancelable = true

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")

    fun i2(cancelable: Boolean) {
        this.cancelable = cancelable
        dialog?.setCancelable(cancelable)
    }

    fun l2(manager: FragmentManager, tag: String?) {
        val activity = manager.activity
        context = activity
        val view = onCreateView(LayoutInflater.from(activity), null, null) ?: return
        onViewCreated(view, null)
        dialog = Dialog(activity).apply {
            setContentView(view)
            setCancelable(cancelable)
            show()
        }
    }

    fun Y1() {
        dialog?.dismiss()
        dialog = null
    }
}
