/*
 * Ring-style cache of up to five native ads that iterates newest first and rewinds itself for
 * endless cycling.
 */
package com.calrera.bdayreminder.helpers

import com.appodeal.ads.NativeAd

class NativeAdIterator(override val items: MutableList<NativeAd> = mutableListOf()) : Iterator<NativeAd>, BackedIterator<NativeAd> {

    private val maxSize : Int = 5

    private var position = 0

    /**
     * Once five ads are held, each new ad evicts the oldest at the front, so adding two to a full
     * list drops the first two.
     */
    fun addAds(ads: List<NativeAd>) {
        for (ad in ads) {
            if (countItems() < maxSize) {
                items.add(ad)
            } else {
                pollItem()
                items.add(ad)
            }
        }
    }

    fun clearItems() {
        items.clear()
    }

    override fun hasNext(): Boolean {
        val hasNext = position < countItems()
        // Rewind once exhausted so the ads can be cycled through again.
        if (!hasNext) {
            position = 0
        }
        return hasNext
    }

    /**
     * With three ads this returns items[2], items[1] and items[0]; the following hasNext returns
     * false and resets to the newest.
     */
    override fun next(): NativeAd {
        if (!hasNext()) {
            throw NoSuchElementException("No such element")
        }
        // Walks from the most recently added ad backwards.
        val item = getItem(countItems() - 1 - position)
        position++
        return item
    }

    override fun toString(): String = items.toString()

    fun getItem(index: Int): NativeAd = items[index]

}
