/*
 * Contract that lets BaseActivity attach a presenter after layout and detach it on destroy.
 */
package com.calrera.bdayreminder.base

interface Presenter {
    fun attach()
    fun detach()
}
