/*
 * Rating outcomes reported by trackRating, each carrying the content name and content type it
 * logs.
 */
package com.calrera.bdayreminder.helpers

enum class RatingAction(val label: String, val message: String) {
    HIGH("High", "User have selected rate more than 4"),
    LOW("Low", "User have selected rate less than 3"),
    STORE("Play Store", "Opened play store to rate the app"),
    REVIEW("Review", "User opted for review")
}
