/*
 * Gives activities default wiring for the toolbar search field and the navigation drawer, using
 * the DrawerLayout and NavigationView the implementer supplies. setupSearch forwards query changes
 * and collapse events to caller lambdas. setupDrawer connects the hamburger toggle, the remove-ads
 * header button and the drawer menu, handling share and feedback itself and passing other ids to
 * onClick. bindNavHeader fills the header from stored user info. Both setupDrawer and
 * bindNavHeader read header view 0, so the layout must declare a header.
 */
package com.calrera.bdayreminder.ui.event

import android.app.Activity
import android.content.Context
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calrera.bdayreminder.R
import com.calrera.bdayreminder.calendar.getSearchManager
import com.calrera.bdayreminder.calendar.getStringRes
import com.calrera.bdayreminder.calendar.hide
import com.calrera.bdayreminder.calendar.loadImageWithPlaceholder
import com.calrera.bdayreminder.model2.Person2 as Person
import com.calrera.bdayreminder.helpers.AdsHelper
import com.calrera.bdayreminder.helpers.AnalyticsTracker
import com.calrera.bdayreminder.helpers.ContactActions
import com.calrera.bdayreminder.helpers.RatingAction
import com.calrera.bdayreminder.helpers.SettingsStore
import org.jetbrains.anko.email
import org.jetbrains.anko.share

interface NavigationDrawerHost {

    val drawerLayout: DrawerLayout
    val navigationView: NavigationView

    fun setupSearch(ctx: Activity, menu: Menu,
                    onQueryChange: (String) -> Boolean, onCollapse: (MenuItem) -> Boolean) {
        // The menu must hold action_search with a SearchView as its action view, or the cast
        // throws.
        val item = menu.findItem(R.id.action_search)
        val view = item.actionView as SearchView
        view.queryHint = ctx.getStringRes(R.string.action_search)
        view.setSearchableInfo(ctx.getSearchManager().getSearchableInfo(ctx.componentName))
        view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning true marks submit as handled, so SearchView skips its default search
            // action and filtering happens only on text changes.
            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return onQueryChange.invoke(newText)
            }

        })
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // If onCollapse returns false, the field stays expanded.
                return onCollapse.invoke(item)
            }

        })
    }

    fun setupDrawer(context: Activity, toolbar: Toolbar, onClick: (Int) -> Boolean) {
        val toggle = ActionBarDrawerToggle(context, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState()
        val view = navigationView.getHeaderView(0)
        // Premium users never see the remove-ads button; for everyone else, its click goes to
        // onClick with the button's id.
        if (!AdsHelper.isPremium(context)) {
            val removeAdsButton = view.findViewById<FrameLayout>(R.id.btnRemoveAds)
            removeAdsButton.setOnClickListener { onClick(R.id.btnRemoveAds) }
        } else {
            val removeAdsButton = view.findViewById<FrameLayout>(R.id.btnRemoveAds)
            removeAdsButton.hide()
        }
        navigationView.setNavigationItemSelectedListener { item ->
            drawerLayout.closeDrawer(Gravity.START)
            when (item.itemId) {
                R.id.nav_share -> {
                    AnalyticsTracker.trackSimpleEvent()
                    val text = toolbar.context.getString(R.string.msg_share_new, toolbar.context.getStringRes(R.string.app_store_link))
                    toolbar.context.share(text)
                    true
                }
                // Nothing to do here, but returning true keeps the item shown as selected.
                R.id.nav_event -> true
                R.id.nav_feedback -> {
                    AnalyticsTracker.trackRating(RatingAction.REVIEW)
                    // Opens an email composer with a fixed recipient and a device description as
                    // the body.
                    toolbar.context.email("feedback@mail.example", "Feedback", ContactActions.describeDevice())
                    true
                }
                else -> {
                    onClick(item.itemId)
                }
            }
        }
    }

    fun bindNavHeader(ctx: Context) {
        val view = navigationView.getHeaderView(0)
        val userName = view.findViewById<TextView>(R.id.navUserName)
        val info = SettingsStore.getUserInfo(ctx)
        // Throws if the stored info has no name entry; an empty name falls back to the placeholder
        // text.
        val name = info[Person.nameField]!!
        userName.text = if (name.length > 0) name else ctx.getStringRes(R.string.nav_header_info)
        val photo = info[Person.photoField]
        // Without a photo, the launcher icon is shown; with one, the photo loads using that same
        // icon as placeholder.
        if (photo.isNullOrEmpty()) {
            val icon = view.findViewById<ImageView>(R.id.navIcon)
            icon.setImageResource(R.mipmap.ic_launcher)
        } else {
            val icon = view.findViewById<ImageView>(R.id.navIcon)
            icon.loadImageWithPlaceholder(photo!!, R.mipmap.ic_launcher)
        }
        val userInfo = view.findViewById<TextView>(R.id.navUserInfo)
        userInfo.text = info[Person.birthdayField]
    }
}
