/*
 * Defines the contract between the detail screen and its presenter. The view exposes loading,
 * closing and refresh hooks, plus two default helpers that wire a floating action button to a
 * MessageMedium. The presenter takes merge, delete and note-update requests. Both helpers store
 * the medium's enum name in the button's tag and read it back in the click listener, so one
 * listener shape serves every medium.
 */
package com.calrera.bdayreminder.ui.detail

import android.graphics.drawable.Drawable
import android.support.design.widget.FloatingActionButton
import android.view.View
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.base.RangeChangeListener
import com.calrera.bdayreminder.model2.Person2
import com.calrera.bdayreminder.widget.WordDrawable

interface DetailContract {
    interface DetailView : RangeChangeListener<DetailPresenter> {

        fun showLoading()

        fun hideProgress()

        fun closeScreen()

        fun refreshData()

        fun setupFabWithDrawable(
                fabBtn: FloatingActionButton,
                medium: MessageMedium,
                icon: Drawable,
                btnClick: (MessageMedium) -> Unit) {
            with(fabBtn) {
                visibility = View.VISIBLE
                setImageDrawable(icon)
                // Clears any word overlay left on this button by an earlier setupFabWithResource
                // call.
                foreground = null
                tag = medium.name
                // The medium is recovered from the tag at click time with valueOf, so replacing
                // the tag with anything other than a MessageMedium name makes the click throw.
                setOnClickListener { btnClick(MessageMedium.valueOf(it.tag as String)) }
            }
        }

        fun setupFabWithResource(
                fabBtn: FloatingActionButton,
                medium: MessageMedium,
                iconRes: Int,
                btnClick: (MessageMedium) -> Unit) {
            with(fabBtn) {
                visibility = View.VISIBLE
                setImageResource(iconRes)
                // The bundled art is a placeholder, so the button also shows its medium's word.
                foreground = WordDrawable(medium.label)
                tag = medium.name
                setOnClickListener { btnClick(MessageMedium.valueOf(it.tag as String)) }
            }
        }
    }

    interface DetailPresenter : Presenter {
        fun mergeContacts(selectedPerson: Person2, mergeWithPerson: Person2)

        fun deleteEvent(eventId: String)

        fun updateNote(id: String, note: String, notified: Boolean)
    }
}
