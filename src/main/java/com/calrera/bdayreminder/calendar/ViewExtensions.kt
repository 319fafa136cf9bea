/*
 * Extension helpers for views: visibility toggles, Picasso image loading, trimmed text, and
 * reading user input from the new event, phone and email template views. Each template accessor
 * first compares the receiver's id with its template id and throws IllegalArgumentException on a
 * mismatch, then finds a child view. Entry objects are read from a child's tag, so that tag must
 * already hold the expected type. Spinner positions are mapped to a pair of a label string and the
 * matching ContactsContract type constant.
 */
package com.calrera.bdayreminder.calendar

import android.content.Context
import android.graphics.drawable.Drawable
import android.provider.ContactsContract.CommonDataKinds
import android.support.v7.widget.AppCompatSpinner
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.R.id as ViewIds
import com.calrera.bdayreminder.model2.EmailEntry
import com.calrera.bdayreminder.model2.EventEntry
import com.calrera.bdayreminder.model2.LabelType
import com.calrera.bdayreminder.model2.Phone
import com.calrera.bdayreminder.widget.transform.CircleTransform
import com.calrera.bdayreminder.widget.transform.RoundedCornersTransformation

import java.util.LinkedList

/**
 * - Show and hide views
 * - Load images into views
 * - Get user data from template views
 */
val View.context: Context
    get() = getContext()

/**
 * GONE drops the view from layout, while makeInvisible keeps its space.
 */
fun View.hide() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}

val View.isVisible: Boolean get() = visibility == View.VISIBLE

/**
 * True for both INVISIBLE and GONE.
 */
val View.isHidden: Boolean get() = visibility != View.VISIBLE

fun <V : View>List<V>.hideAll() = forEach { it.hide() }

/**
 * Others become INVISIBLE, not GONE, so layout does not shift; e.g. index 1 of three views shows
 * only the second. An index outside the list hides every view.
 */
fun <V : View>List<V>.showOnly(index: Int) {
    forEachIndexed { i, view ->
        if (i == index) view.show() else view.makeInvisible()
    }
}

/**
 * Results follow the order of ids, each looked up among this view's descendants.
 */
fun <V : View>View.findViews(vararg ids: Int): List<V> {
    val list = LinkedList<V>()
    for (id in ids) {
        // The cast to V is unchecked, so a view of another type fails only where the element is
        // used.
        @Suppress("UNCHECKED_CAST")
        list.add(findViewById<View>(id) as V)
    }
    return list
}

/**
 * The zeros clear any top, right and bottom drawables.
 */
fun TextView.setLeftDrawable(drawableRes: Int)
        = setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0)

/**
 * The placeholder drawable is shown until the image loads, then the image passes through
 * CircleTransform.
 */
fun ImageView.loadImage(url: String?, drawable: Drawable?) =
    Picasso.with(context).load(url).placeholder(drawable).transform(CircleTransform()).into(this)

fun ImageView.loadImageWithPlaceholder(url: String, placeholder: Int) =
    Picasso.with(context).load(url).placeholder(placeholder).transform(CircleTransform())
        .into(this)

/**
 * The context and a value of 10 are passed to RoundedCornersTransformation.
 */
fun ImageView.loadRoundedImage(url: String?, placeholder: Int) =
    Picasso.with(context).load(url).placeholder(placeholder).transform(RoundedCornersTransformation(context, 10))
        .into(this)

/**
 * EditText is a TextView, so both give the same result; the more specific one is chosen for
 * EditText receivers.
 */
val EditText.trimmedText: String get() = this.text.toString().trim()
val TextView.trimmedText: String get() = this.text.toString().trim()

/**
 * BEGIN
 *     NewEventTemplate methods
 */
fun View.getEventFromTemplate(): EventEntry {
    if (this.id != R.id.newEventTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // The event comes from the date field's tag, not its text; a null tag or one of another type
    // throws on the cast.
    @Suppress("UNCHECKED_CAST")
    return findViewById<TextView>(ViewIds.txtEventDate).tag as EventEntry
}

fun View.getEventTypeFromTemplate(): LabelType {
    if (this.id != R.id.newEventTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // With no selection, selectedItem is null and the cast throws.
    return findViewById<AppCompatSpinner>(ViewIds.eventTypeSelector).selectedItem as LabelType
}

fun View.hasEventDate(): Boolean {
    if (this.id != R.id.newEventTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // Checks only the shown text, not the tag read by getEventFromTemplate.
    return findViewById<TextView>(ViewIds.txtEventDate).text.toString().trim().isNotEmpty()
}

/**
 * BEGIN
 *     NewPhoneTemplate methods
 */
fun View.getPhoneFromTemplate(): Phone {
    if (this.id != R.id.newPhoneTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // Read from the number field's tag; a null or mistyped tag throws as for events.
    @Suppress("UNCHECKED_CAST")
    return findViewById<EditText>(ViewIds.txtPhoneNumber).tag as Phone
}

fun View.hasPhoneNumber(): Boolean {
    if (this.id != R.id.newPhoneTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // A blank field such as "  " gives false; "555 1234" gives true.
    return findViewById<EditText>(ViewIds.txtPhoneNumber).text.toString().trim().removeWhitespace().isNotEmpty()
}

fun View.getPhoneNumber(): String {
    if (this.id != R.id.newPhoneTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // No format check is made; e.g. " 555 12 34 " returns "5551234".
    return findViewById<EditText>(ViewIds.txtPhoneNumber).text.toString().trim().removeWhitespace()
}

/**
 * BEGIN NewEmailTemplate methods
 *
 */
fun View.getEmailFromTemplate(): EmailEntry {
    if (this.id != R.id.newEmailTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // Same tag rules as the phone and event accessors.
    @Suppress("UNCHECKED_CAST")
    return findViewById<EditText>(ViewIds.txtEmailAddress).tag as EmailEntry
}

fun View.getEmailAddress(): String {
    if (this.id != R.id.newEmailTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    // Only outer whitespace is trimmed; inner spaces are kept, unlike getPhoneNumber.
    return findViewById<EditText>(ViewIds.txtEmailAddress).text.toString().trim()
}

fun View.hasEmailAddress(): Boolean {
    if (this.id != R.id.newEmailTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    return findViewById<EditText>(ViewIds.txtEmailAddress).text.toString().trim().isNotEmpty()
}

fun View.getPhoneTypeLabel(): Pair<String, Int> {
    if (this.id != R.id.newPhoneTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    val spinner = findViewById<AppCompatSpinner>(ViewIds.phoneTypeSelector)
    // Positions must follow the spinner's entry order; any other position, including -1 when
    // nothing is selected, maps to Other.
    return when(spinner.selectedItemPosition) {
        0 -> Pair(context.getStringRes(R.string.main), CommonDataKinds.Phone.TYPE_MAIN)
        1 -> Pair(context.getStringRes(R.string.mobile), CommonDataKinds.Phone.TYPE_MOBILE)
        2 -> Pair(context.getStringRes(R.string.home), CommonDataKinds.Phone.TYPE_HOME)
        3 -> Pair(context.getStringRes(R.string.work), CommonDataKinds.Phone.TYPE_WORK)
        else -> Pair(context.getStringRes(R.string.other), CommonDataKinds.Phone.TYPE_OTHER)
    }
}

fun View.getEmailTypeLabel(): Pair<String, Int> {
    if (this.id != R.id.newEmailTemplate)
        throw IllegalArgumentException("Does not match the required view.")

    val spinner = findViewById<AppCompatSpinner>(ViewIds.emailTypeSelector)
    // This spinner has no Main entry, so position 0 is Mobile here but Main for phones; positions
    // 3 and up or -1 give Other.
    return when(spinner.selectedItemPosition) {
        0 -> Pair(context.getStringRes(R.string.mobile), CommonDataKinds.Email.TYPE_MOBILE)
        1 -> Pair(context.getStringRes(R.string.home), CommonDataKinds.Email.TYPE_HOME)
        2 -> Pair(context.getStringRes(R.string.work), CommonDataKinds.Email.TYPE_WORK)
        else -> Pair(context.getStringRes(R.string.other), CommonDataKinds.Email.TYPE_OTHER)
    }
}
