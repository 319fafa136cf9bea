/*
 * Defines the view and presenter for creating an event: the presenter loads people, resolves a
 * contact from a URI and saves a person with an optional photo, and the view shows people, closes
 * and reports errors.
 */
package com.calrera.bdayreminder.ui.newevent

import android.content.Context
import android.net.Uri
import com.afollestad.materialdialogs.MaterialDialog
import com.calrera.bdayreminder.base.Presenter
import com.calrera.bdayreminder.base.RangeChangeListener
import com.calrera.bdayreminder.model2.Person2 as Person

interface CreateEventContract {

    interface CreateEventView : RangeChangeListener<CreateEventPresenter> {
        val dialog: MaterialDialog
        fun showPerson(person: Person)
        fun showPersons(persons: List<Person>)
        fun close()
        /**
         * Progress is shown and hidden through the view's own dialog, so an implementer only has
         * to supply dialog.
         */
        fun showProgress() {
            dialog.show()
        }
        fun hideProgress() {
            dialog.dismiss()
        }
    }

    interface CreateEventPresenter : Presenter {
        fun saveEvent(ctx: Context, person: Person, fileUri: Uri?)
        fun loadContactFromUri(uri: Uri)
        fun onPersonSelected(id: String)
        fun loadPersons()
    }

}
