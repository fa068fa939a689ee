/*
 * Shows the account options in a bottom sheet and reports the choice through callbacks. show()
 * stores the list in the companion and sets both callbacks on a new instance before showing it.
 * onViewCreated reads that stored list to build the AccountAdapter and to turn a clicked position
 * back into an item. The last position runs the dismiss callback, other positions pass their item
 * to the selection callback, and either click closes the sheet.
 */
package account.picker

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.passkey.AuthSdk
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import model.AccountOption
import com.prirador.v2.android.sdk.R

/**
 * Email and phone picker modal. It extends BottomSheetDialogFragment.
 *
 * The last item of the list dismisses the sheet through the dismiss listener.
 */
class AccountChooserSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * Lives in the companion, so all instances share it and each show() call replaces it.
         */
        private var pendingItems: List<AccountOption>? = null

        fun show(
            context: Context,
            onItemSelected: (AccountOption) -> Unit,
            items: List<AccountOption>?,
            onDismiss: () -> Unit
        ) {
            // toList() copies the list, so later changes to the caller's list do not shift the
            // positions.
            pendingItems = items?.toList()
            // The list is stored first, so it is replaced even when the context is not a
            // FragmentActivity and no sheet is shown.
            if (context is FragmentActivity) {
                AccountChooserSheet().apply {
                    setOnItemSelected(onItemSelected)
                    setOnDismiss(onDismiss)
                }.show(context.supportFragmentManager, AccountChooserSheet::class.java.simpleName)
            }
        }
    }

    private lateinit var tvHeading: TextView
    private lateinit var listView: ListView
    private var onItemSelected: ((AccountOption) -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null

    fun setOnItemSelected(listener: (AccountOption) -> Unit) {
        onItemSelected = listener
    }

    fun setOnDismiss(listener: () -> Unit) {
        onDismiss = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Back presses and outside taps do not close the sheet, so it closes only through an item
        // click.
        isCancelable = false
        return inflater.inflate(R.layout.bottom_sheet_account_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.listView)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvHeading.text = "Sign in to ${AuthSdk.instance.getMerchantConfig()?.uiConfig?.general?.brandName}"

        // A null list becomes an empty adapter.
        val adapter = AccountAdapter(requireContext(), pendingItems ?: emptyList())
        listView.adapter = adapter

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val item = pendingItems!![position]
                // With three items, positions 0 and 1 are selected and position 2 runs onDismiss.
                if (position == pendingItems?.lastIndex) {
                    onDismiss?.invoke()
                    dismiss()
                } else {
                    onItemSelected?.invoke(item)
                    dismiss()
                }
            }
    }
}
