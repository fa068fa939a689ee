/*
 * Binds AccountOption rows to the item_account layout for a ListView. It shows the title only when
 * the display name is not blank, always shows the email text, and picks the icon from that text.
 * AccountChooserSheet builds it from the same list it reads on clicks, so adapter positions match
 * list indexes.
 */
package account.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import model.AccountOption
import com.prirador.v2.android.sdk.R

class AccountAdapter(
    private val context: Context,
    private val items: List<AccountOption>
) : BaseAdapter() {
    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): AccountOption {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Matches one or more letters, digits or `+_.-`, then `@`, then letters, digits, dots or
     * hyphens to the end: "a@b" passes, "a b@c" fails.
     */
    private fun isValidEmail(email: String): Boolean {
        val emailPattern = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\$".toRegex()
        return email.matches(emailPattern)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row keeps its old state, so visibility is set in both branches.
        val view: View = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_account, parent, false)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvEmail = view.findViewById<TextView>(R.id.tvEmail)
        val ivIcon = view.findViewById<ImageView>(R.id.ivIcon)
        if(items[position].displayName.isNullOrBlank()) {
            tvTitle.visibility = View.GONE
        } else {
            tvTitle.visibility = View.VISIBLE
        }

        tvTitle.text = items[position].displayName
        tvEmail.text = items[position].email

        if(isValidEmail(items[position].email)) {
            ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_account))
        } else if(items[position].email.lowercase() == "use another account") {
            ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_plus_dark))
        } else {
            ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone))
        }

        return view
    }
}
