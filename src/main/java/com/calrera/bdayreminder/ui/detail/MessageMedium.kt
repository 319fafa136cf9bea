/*
 * Lists the ways to contact a person, each with an icon resource and a display label; entries
 * without bundled art carry 0 as their icon.
 */
package com.calrera.bdayreminder.ui.detail

import com.calrera.bdayreminder.R

enum class MessageMedium(val iconRes: Int, val label: String) {
    PHONE(R.drawable.ic_call, "Call"),
    SMS(R.drawable.ic_message, "Sms"),
    EMAIL(R.drawable.ic_mail, "Email"),
    WHATSAPP(0, "WhatsApp"),
    MESSENGER(0, "Messenger"),
    TELEGRAM(0, "Telegram"),
    OTHER(0, "Others")
}
