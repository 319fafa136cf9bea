/*
 * Shows every other stored person, sorted by name, and hands the host the person being merged
 * together with the one picked. The host must implement Callback. The contact id travels in the
 * fragment arguments, and the list is read fresh from Realm each time the dialog is built.
 */
package com.calrera.bdayreminder.ui.merge

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getRealmInstance
import com.calrera.bdayreminder.calendar.showDialogFragment
import com.calrera.bdayreminder.model2.Person2

/**
 * Lists the other stored contacts; the one picked is handed to the host with the contact it is
 * merged into.
 */
class MergeContactPicker : DialogFragment() {
    /**
     * Set on attach and cleared on detach, so a pick after detaching is dropped.
     */
    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the callback fails on attach rather than on a pick.
        callback = context as? Callback ?:
                throw RuntimeException("$context must implement MergeContactPicker.Callback")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val contactId = arguments!!.getString("contact_id")
        // The copies are detached from Realm, so they stay readable after use closes the instance.
        val persons = getRealmInstance().use { realm -> realm.copyFromRealm(realm.where(Person2::class.java).findAll()) }
        // first throws when no stored person has this id.
        val selected = persons.first { it.id == contactId }
        // Sorting is case-insensitive, and a null name sorts as an empty string, so it comes
        // first.
        val others = persons.filter { it.id != contactId }.sortedBy { it.name.orEmpty().toLowerCase() }
        return AlertDialog.Builder(requireActivity(), R.style.MaterialDialogTheme)
                .setTitle(R.string.merge_with)
                .setItems(others.map { it.name.orEmpty() }.toTypedArray()) { _, idx ->
                    callback?.onContactsMerged(selected, others[idx])
                }
                .create()
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    interface Callback {
        fun onContactsMerged(selectedContact: Person2, mergeWithContact: Person2)
    }

    companion object {

        fun show(ctx: FragmentActivity, contactId: String) {
            val picker = MergeContactPicker()
            picker.arguments = Bundle().apply { putString("contact_id", contactId) }
            // The class's simple name is the fragment tag.
            picker.showDialogFragment(ctx, MergeContactPicker::class.java.simpleName)
        }
    }
}
