// Stand-in for Material's BottomSheetDialogFragment (not served as a jar here): show puts the
// fragment's view in a dialog, isCancelable sets whether it can be cancelled, dismiss closes it.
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

    open fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun onViewCreated(view: View, savedInstanceState: Bundle?) {}

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")

    var isCancelable = true
        set(value) {
            field = value
            dialog?.setCancelable(value)
        }

    /**
     * Builds a plain Dialog at once and ignores the tag; Material adds the fragment through a
     * FragmentManager transaction and shows it as a bottom sheet.
     */
    fun show(manager: FragmentManager, tag: String?) {
        val activity = manager.activity
        context = activity
        val view = onCreateView(LayoutInflater.from(activity), null, null) ?: return
        onViewCreated(view, null)
        dialog = Dialog(activity).apply {
            setContentView(view)
            setCancelable(isCancelable)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
