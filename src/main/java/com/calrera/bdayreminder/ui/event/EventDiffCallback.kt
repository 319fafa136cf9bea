/*
 * Tells DiffUtil which entries in the old and new event lists are the same item and whether their
 * displayed content changed.
 */
package com.calrera.bdayreminder.ui.event

import android.support.v7.util.DiffUtil
import com.calrera.bdayreminder.model2.EventEntry

class EventDiffCallback(private val mOldList: List<EventEntry>, private val mNewList: List<EventEntry>): DiffUtil.Callback() {

  override fun getOldListSize() = mOldList.size

  override fun getNewListSize() = mNewList.size

  /**
   * Items match by the event id.
   */
  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = mOldList[oldItemPosition].id == mNewList[newItemPosition].id

  /**
   * Only person name, date and name are compared, so changes to any other field are not reported
   * as content changes.
   */
  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
    val old = mOldList[oldItemPosition]
    val new = mNewList[newItemPosition]

    return old.personName == new.personName &&
      old.date == new.date &&
      old.name == new.name
  }

  override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
    return super.getChangePayload(oldItemPosition, newItemPosition)
  }
}
