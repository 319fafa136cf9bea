/*
 * Holds display data for one contact: age, birthday text, icon, both zodiac signs, and phone and
 * email strings, all optional with null defaults.
 */
package com.calrera.bdayreminder.model2

import android.graphics.drawable.Drawable
import com.calrera.bdayreminder.model.ChineseZodiac
import com.calrera.bdayreminder.model.ZodiacSign

data class ContactDetail (val age: Int? = null,
                          val birthday: String? = null,
                          val icon: Drawable? = null,
                          val westernZodiac: ZodiacSign? = null,
                          val chineseZodiac: ChineseZodiac? = null,
                          val phoneNumbers: List<String>? = null,
                          val emails: List<String>? = null) {

    /**
     * True only when the list is non-null and has at least one item; hasEmails follows the same
     * rule.
     */
    fun hasPhoneNumbers() = phoneNumbers != null && phoneNumbers.isNotEmpty()

    fun hasEmails() = emails != null && emails.isNotEmpty()

    override fun toString() =
            "Detail(age=$age, birthday=$birthday, icon=$icon, westernZodiac=$westernZodiac, chineseZodiac=$chineseZodiac, phoneNumbers=$phoneNumbers, emails=$emails)"
}
