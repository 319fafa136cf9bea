package com.calrera.bdayreminder.widget.rating

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Five faces in a row, from saddest to happiest; tapping one selects it. rating is the number of the
 * selected face (1 to 5), or 0 while none is selected.
 */
class SmileRating @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * -1 means none selected, so rating reads 0.
     */
    private var selected = -1

    val rating: Int
        get() = selected + 1

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        // Width 0 with weight 1 gives each face an equal share of the row. The array order fixes
        // the rating: index 0 is 1.
        FACES.forEachIndexed { index, face ->
            addView(TextView(context).apply {
                text = face
                // TextView.setTextSize(float) takes sp.
                textSize = 32f
                gravity = Gravity.CENTER
                setOnClickListener { setSelectedSmile(index) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // -1 matches no index, so every face starts dimmed.
        setSelectedSmile(selected)
    }

    /**
     * Selects the face at [smile] (0 to 4); -1 selects none.
     */
    fun setSelectedSmile(smile: Int) {
        selected = smile
        for (i in 0 until childCount) {
            // The chosen face is opaque and the others show at 40%. Any value outside 0..4 leaves
            // all dimmed.
            getChildAt(i).alpha = if (i == smile) 1f else 0.4f
        }
    }

    companion object {
        private val FACES = arrayOf("\uD83D\uDE20", "\uD83D\uDE41", "\uD83D\uDE10", "\uD83D\uDE42", "\uD83D\uDE00")
    }
}
