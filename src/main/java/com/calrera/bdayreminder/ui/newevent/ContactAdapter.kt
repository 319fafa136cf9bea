/*
 * Backs a name auto-complete list of persons: the full list passed in is kept unchanged, and a
 * filtered copy is what the adapter reports and draws. The Filter matches names on a worker
 * thread, and publishResults copies the matches into the filtered copy on the UI thread. getView
 * reuses row views and caches a holder in each row's tag; the holder draws a letter icon and the
 * person's name.
 */
package com.calrera.bdayreminder.ui.newevent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.R.id as ViewIds
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.widget.color.ColorGenerator
import com.calrera.bdayreminder.widget.LetterIconFactory

class ContactAdapter(items: List<Person>) : BaseAdapter(), Filterable {
  override fun getItem(position: Int): Person {
    // Positions index the filtered list, so they refer to the most recently published results.
    return filteredPersons.get(position);
  }

  override fun getCount(): Int {
    return filteredPersons.size
  }

  public override fun getItemId(position: Int): Long {
    // The id is just the position, so a person's id changes whenever filtering reorders or shrinks
    // the list.
    return position.toLong()
  }

  public override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val itemView: View = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.auto_complete_item, parent, false)
    // The holder is stored in the view's tag, so a recycled row reuses its holder instead of
    // creating a new one.
    val holder: PersonViewHolder = itemView.getTag() as? PersonViewHolder ?: PersonViewHolder(itemView).also { itemView.setTag(it) }
    holder.bind(getItem(position))
    return itemView
  }

  private fun replaceItems(persons: List<Person>) {
    filteredPersons.clear()
    filteredPersons.addAll(persons)
    // The list is replaced in place, so getCount and getItem see the new results at the same
    // moment the change is announced.
    notifyDataSetChanged()
  }

  private val colorGenerator: ColorGenerator = ColorGenerator.MATERIAL
  private val persons: List<Person> = items
  /**
   * ArrayList(persons) copies the list, so clearing filteredPersons never empties the source used
   * by performFiltering.
   */
  private val filteredPersons: ArrayList<Person> = ArrayList(persons)

  /** Holds the view items from each row  */
  inner class PersonViewHolder(private val itemView: View) {

    internal fun bind(person: Person) {
      val icon = itemView.findViewById(ViewIds.icon) as ImageView
      val letterIconFactory = LetterIconFactory.builder()
      // The icon shows the first character of the name in upper case, with a colour taken from
      // colorGenerator on each bind; a null or empty name throws here.
      icon.setImageDrawable(letterIconFactory.build(person.name!!.first().toString().toUpperCase(), colorGenerator.get()))

      val name = itemView.findViewById(ViewIds.personName) as TextView
      name.text = (person.name)
    }
  }

  override fun getFilter(): android.widget.Filter {
    return object : android.widget.Filter() {
      override fun publishResults(charSequence: CharSequence?, result: android.widget.Filter.FilterResults) {
        // When nothing matches, filteredPersons keeps its previous contents and the data is only
        // marked invalid.
        if (result.count > 0){
          replaceItems(result.values as ArrayList<Person>)
        }else{
          notifyDataSetInvalidated()
        }
      }

      override fun convertResultToString(resultValue: Any?): CharSequence {
        return when (resultValue) {
          is Person -> {
            // Picking a suggestion puts the person's name into the text field.
            resultValue.name!!
          }
          else -> super.convertResultToString(resultValue)
        }
      }

      override fun performFiltering(constraints: CharSequence?): android.widget.Filter.FilterResults {
        val filterResults = FilterResults()
        // A null or empty constraint returns the whole unfiltered list.
        if (constraints == null || constraints.isEmpty()) {
          filterResults.values = persons
          filterResults.count = persons.size
        }else{
          var values: ArrayList<Person> = ArrayList()
          persons.forEach { person ->
            var name = person.name!!
            if (!name.isEmpty()){
              // Matching is a case-insensitive substring test, e.g. "an" matches both "Ana" and
              // "Jordan"; people with an empty name are skipped.
              if (name.toLowerCase().contains(constraints.toString().toLowerCase())){
                values.add(person)
              }
            }
          }
          filterResults.values = values
          filterResults.count = values.size
        }
        return filterResults
      }
    }
  }
}
