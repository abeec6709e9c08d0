/*
 * Home screen with a navigation drawer and a content frame that holds the injected
 * NewBookFragment; on creation it may first send the user to a booking's detail screen. onCreate
 * looks up the drawer header views, wires click handlers and observes the HomeViewModel LiveData
 * for inbox count, drawer lock state, booking list and receipt rating. Otto @Subscribe handlers
 * refresh the menu, header, booking list or inbox badge, or finish the screen. imvAvatar and
 * imvCrown are set in onCreate before initPersonalInfo reads them. newBookFragment must be
 * injected before the content frame is filled.
 */
package com.ralvalix.pegasus.ui.home

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.model.PersonalInfo
import com.ralvalix.pegasus.data.network.event.UpdateMenuEvent
import com.ralvalix.pegasus.data.network.response.InboxUnReadResponse
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.list.MyBookingActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.home.event.FinishEvent
import com.ralvalix.pegasus.ui.home.event.InboxEvent
import com.ralvalix.pegasus.ui.notification.NotificationActivity
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity
import com.ralvalix.pegasus.ui.payment_method.CardActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.ralvalix.pegasus.ui.trip.NewBookFragment
import com.ralvalix.pegasus.ui.trip.event.UpdateBookEvent
import com.ralvalix.pegasus.ui.wallet.WalletActivity
import com.ralvalix.pegasus.util.addOnClick
import com.ralvalix.pegasus.util.gone
import com.ralvalix.pegasus.util.invisible
import com.ralvalix.pegasus.util.replaceFragmentInActivity
import com.ralvalix.pegasus.util.visibility
import com.squareup.otto.Subscribe
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.home_act.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import javax.inject.Inject
import kotlin.jvm.JvmField

/**
 * The view model is obtained through getPresenter(), and every non-null assertion on it assumes
 * the base class has created it before onCreate continues.
 */
class HomeActivity : AppActivity2<HomeViewModel>() {
    override fun getViewModel(): Class<HomeViewModel> = HomeViewModel::class.java
    override fun getDefaultLayout(): Int = R.layout.home_act

    /**
     * Both stay null until onCreate finds them in the drawer header, so the safe calls in
     * initPersonalInfo skip them before that point.
     */
    private var imvAvatar: CircleImageView? = null
    private var imvCrown: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startServiceNotRunning()
        // This is null only when there is no intent; a missing extra yields 0.
        val from = intent?.getIntExtra("from", 0)
        val viewModel = getPresenter()!!
        val bookId = viewModel.hasOnActiveBook
        val isOneBookDemand = viewModel.isOneBookDemand
        // The waiting book is used only when there is no active book in one-book mode. For
        // example, bookId "" with isOneBookDemand true uses hasWTPBook, while bookId "abc" is used
        // as is.
        val bookIdToDetail = if (bookId.isNullOrEmpty() && isOneBookDemand) {
            viewModel.hasWTPBook
        } else {
            bookId
        }
        // Open the active booking directly unless launched with "from" == 1
        if (bookIdToDetail.isNullOrEmpty().not() && (from == null || from != 1)) {
            val intent = Intent(this, MyBookDetailActivity::class.java)
            intent.putExtra("bookId", bookIdToDetail)
            // In one-book mode home finishes and returns at once, so no fragment, observer or
            // listener below is ever set up.
            if (isOneBookDemand) {
                startActivity(intent)
                finish()
                return
            } else {
                // Otherwise home keeps running its setup underneath the detail screen, which is
                // started with request code 103.
                startActivityForResult(intent, 103)
            }
        }
        // A restored fragment is kept, so recreation does not stack a second fragment in
        // content_frame. newBookFragment must be injected by now, or the !! throws.
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            replaceFragmentInActivity(
                newBookFragment?.get()!!,
                R.id.content_frame
            )
        }
        btnHome.addOnClick {
            drawer_layout.openDrawer(GravityCompat.START)
        }
        // This assumes the navigation view has at least one header, at index 0.
        val headerView = nav_view.getHeaderView(0)
        imvAvatar = headerView.findViewById(R.id.imvAvatar)
        imvCrown = headerView.findViewById(R.id.imvCrown)

        imvAvatar?.apply {
            addOnClick {
                startActivity(Intent(this@HomeActivity, ProfileActivity::class.java))
                // The drawer is closed 50 ms later and without animation, after the profile screen
                // has been started.
                lifecycleScope.launch {
                    delay(50)
                    drawer_layout.closeDrawer(GravityCompat.START, false)
                }
            }
        }

        viewModel.inboxObserver.observe(this, Observer { resp ->
            if (resp != null) {
                inboxUnReadOK(resp)
            }
        })

        // True hides the menu controls and the booking badge and locks the drawer closed. Any
        // other value reloads the first 20 bookings and unlocks it, and the listBookObservable
        // observer then decides the badge.
        viewModel.isIconHomeObserver.observe(this, Observer { isShow ->
            if (isShow != null && isShow) {
                btnHome.invisible()
                tv_menu.invisible()
                ll_my_books.gone()
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            } else {
                getPresenter()!!.getListBooking(0, 20)
                btnHome.visibility()
                tv_menu.visibility()
                drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        })

        // The badge shows the list size, for example 3 books gives "3". It is hidden for a null or
        // empty list, or while the trip view model reports isConfirm.
        viewModel.listBookObservable.observe(this, Observer { list ->
            if (list.isNullOrEmpty() || getPresenter()!!.tripViewModel.isConfirm) {
                ll_my_books.gone()
            } else {
                tv_book_number.text = "${list.size}"
                ll_my_books.visibility()
            }
        })
        // A non-null id opens the payment-completed screen with request code 11; null emissions
        // are ignored.
        viewModel.receiptRating.observe(this, Observer { bookId ->
            if (bookId != null) {
                startActivityForResult(
                    PaymentCompletedActivity.getIntent(
                        this,
                        bookId
                    ), 11
                )
            }
        })

        ll_my_books.addOnClick {
            startActivity(Intent(this, MyBookingActivity::class.java))
        }

        imvBookId.addOnClick {
            startActivity(Intent(this, MyBookingActivity::class.java))
        }



        initMenu()
        initPersonalInfo()


    }

    override fun onPause() {
        super.onPause()
        // stopLoadDriver runs on every pause, including when another screen is opened from the
        // drawer.
        getPresenter()!!.stopLoadDriver()
    }

    private fun initMenu() {
        // Menu items are addressed by position, not id, so positions 6 and 3 must match the menu
        // resource order. Both are recomputed whenever UpdateMenuEvent arrives.
        val vSOS = nav_view.menu.getItem(6)
        vSOS.isVisible = getPresenter()!!.isSOSTurnOn
        val vWallet = nav_view.menu.getItem(3)
        vWallet.isVisible = getPresenter()!!.isWalletOn
        // Each selection, including an unmatched id, closes the drawer after 50 ms and returns
        // true.
        nav_view.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.wallet -> {
                    startActivity(Intent(this, WalletActivity::class.java))
                }
                R.id.notification -> {
                    startActivity(Intent(this, NotificationActivity::class.java).putExtras(Bundle()))
                }
                R.id.paymentMethods -> {
                    startActivity(Intent(this, CardActivity::class.java))
                }
                R.id.promo -> {
                    startActivity(Intent(this, PromoActivity::class.java))
                }
                R.id.my_book -> {
                    startActivity(Intent(this, MyBookingActivity::class.java))
                }
                R.id.referFriend -> {
                    startActivity(Intent(this, ReferActivity::class.java))
                }

                R.id.emergency -> {
                    startActivity(Intent(this, EmergencyActivity::class.java).putExtras(Bundle()))
                }

                R.id.about -> {
                    startActivity(Intent(this, AboutActivity::class.java))
                }
                else -> {

                }
            }
            lifecycleScope.launch {
                delay(50)
                drawer_layout.closeDrawer(GravityCompat.START, false)
            }
            true
        }
    }

    /**
     * A positive unread count adds the notification action view to menu position 5; zero or less
     * removes it.
     */
    private fun inboxUnReadOK(resp: InboxUnReadResponse) {
        if (resp.unread > 0) {
            nav_view.menu.getItem(5).setActionView(R.layout.menu_notification)
        } else {
            nav_view.menu.getItem(5).actionView = null
        }
    }

    @Subscribe
    fun inboxEvent(event: InboxEvent) {
        // A missing presenter or inboxNumber counts as 0, which clears the badge. The null-safe
        // chain keeps this from throwing if the event arrives when the views are not available.
        val value = getPresenter()?.inboxNumber
        if ((value ?: 0) > 0) {
            nav_view?.menu?.getItem(5)?.setActionView(R.layout.menu_notification)
        } else {
            nav_view?.menu?.getItem(5)?.actionView = null
        }
    }

    @Subscribe
    fun updateMenuEvent(event: UpdateMenuEvent) {
        initMenu()
    }

    @Subscribe
    fun updateInfoEvent(event: PersonalInfo) {
        initPersonalInfo()
    }

    /**
     * Only updateStatus -1 triggers a reload of the first 20 bookings; other statuses are ignored.
     */
    @Subscribe
    fun updateBookEvent(event: UpdateBookEvent) {
        val book = event.book
        if (book.updateStatus == -1) {
            getPresenter()!!.getListBooking(0, 20)
        }
    }

    /**
     * Nothing happens when userInfo is null.
     */
    private fun initPersonalInfo() {
        val viewModel = getPresenter()!!
        viewModel.userInfo?.apply {

            if (!avatar.isNullOrEmpty()) {
                // The image URL is imageUrl with avatar appended directly, with no separator
                // added. The loaded bitmap goes to both the home button and the header avatar.
                Glide.with(this@HomeActivity)
                    .load(getPresenter()!!.imageUrl + avatar)
                    .asBitmap()
                    .into(object : SimpleTarget<Bitmap?>() {
                        override fun onResourceReady(
                            resource: Bitmap?,
                            glideAnimation: GlideAnimation<in Bitmap?>?
                        ) {
                            // A null bitmap leaves the current images unchanged.
                            if (resource == null) return

                            btnHome?.setImageBitmap(resource)
                            imvAvatar?.setImageBitmap(resource)
                        }
                    })
            }

            // Only rank 1 shows the crown; any other rank hides it.
            if (rank == 1) {
                imvCrown?.visibility = View.VISIBLE
            } else {
                imvCrown?.visibility = View.GONE
            }
            // The name is formatted with Locale.US as first and last name separated by one space.
            nav_view.getHeaderView(0).findViewById<TextView>(R.id.tvName)?.text =
                String.format(Locale.US, "%s %s", firstName, lastName)
        }
    }

    /**
     * Dagger sets this field; the fragment itself is created on the first get() call.
     */
    @Inject
    @JvmField
    var newBookFragment: dagger.Lazy<NewBookFragment>? = null
    /**
     * A reused activity only refills an empty content frame here. The booking redirect in onCreate
     * is not repeated.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            replaceFragmentInActivity(
                newBookFragment?.get()!!,
                R.id.content_frame
            )
        }
    }

    /**
     * The toolbar home button opens the drawer, the same as btnHome.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                drawer_layout.openDrawer(GravityCompat.START)
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * While the drawer is open, back only closes it and does not leave the screen.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawers()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Home finishes only when the event carries no book id; an event with an id is ignored here.
     */
    @Subscribe
    fun finishEvent(event: FinishEvent) {
        if (event.bookId.isNullOrEmpty()) {
            finish()
        }
    }
}
