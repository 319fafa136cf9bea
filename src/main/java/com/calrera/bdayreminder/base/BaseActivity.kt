/*
 * Ties a presenter's lifecycle to the activity: once a layout is set, views are initialised and
 * the presenter attached, and it is detached on destroy. Back returns RESULT_OK when the settings
 * flag asks for a list refresh.
 */
package com.calrera.bdayreminder.base

import android.app.Activity
import android.os.Bundle
import com.calrera.bdayreminder.helpers.SettingsStore

abstract class BaseActivity : android.support.v7.app.AppCompatActivity() {

    abstract fun initViews()

    abstract fun getPresenter() : Presenter?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * initViews runs before attach, so views exist when the presenter starts; each further
     * setContentView call attaches it again.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initViews()
        getPresenter()?.attach()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter()?.detach()
    }

    override fun onBackPressed() {
        // Without the flag, finish() leaves the result unset, so the caller receives
        // RESULT_CANCELED.
        if (SettingsStore.shouldUpdateList) finishWithOk()
        else finish()
    }

    private fun finishWithOk() {
        setResult(Activity.RESULT_OK)
        finish()
    }

}
