/*
 * Checks the home screen. The drawer header shows the passenger and each menu item starts its
 * screen, and the badges count current bookings and unread inbox messages. An active booking, or
 * in one-booking mode a stored booking with status 3, sends the passenger straight to its detail.
 * Each test signs in with the private signedIn, which waits out the sign-in's own start of profile
 * edit, then changes the repository or pushes Stand events before opening home.
 */
package com.ralvalix.pegasus.ui.home

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.Stand
import com.ralvalix.pegasus.data.model.book.Book
import com.ralvalix.pegasus.open
import com.ralvalix.pegasus.signIn
import com.ralvalix.pegasus.startedActivity
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.book.list.MyBookingActivity
import com.ralvalix.pegasus.ui.book.list.book
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.notification.NotificationActivity
import com.ralvalix.pegasus.ui.payment_method.CardActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.profile.edit.ProfileEditActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.ralvalix.pegasus.ui.wallet.WalletActivity
import com.ralvalix.pegasus.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun drawerOpensEachScreenAndItsHeaderShowsThePassenger() {
        val repository = signedIn()
        // With rank 1 the header is expected to show the crown, and the avatar path is loaded as a
        // bitmap later in the test.
        repository.addUserInfo(repository.userInfo!!.apply { firstName = "Ana"; lastName = "Lee"; rank = 1; avatar = "/img/ffb300.png" })
        val activity = open(HomeActivity::class.java).get()
        val nav = activity.findViewById<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        assertEquals("Ana Lee", header.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(View.VISIBLE, header.findViewById<ImageView>(R.id.imvCrown).visibility)
        // Menu items in order, positions 0 to 7; each click must start the screen at the same
        // index.
        val screens = listOf(MyBookingActivity::class, CardActivity::class, PromoActivity::class, WalletActivity::class,
                ReferActivity::class, NotificationActivity::class, EmergencyActivity::class, AboutActivity::class)
        screens.forEachIndexed { position, screen ->
            val item = nav.menu.getItem(position)
            assertTrue(item.isVisible)
            nav.menu.performIdentifierAction(item.itemId, 0)
            assertEquals(screen.java.name, startedActivity(activity))
        }
        val avatar = header.findViewById<ImageView>(R.id.imvAvatar)
        // The avatar's drawable arrives after the screen opens, so it is awaited; the home
        // button's image is checked once it has arrived.
        waitFor(what = "avatar") { avatar.drawable is BitmapDrawable }
        assertTrue(activity.findViewById<ImageView>(R.id.btnHome).drawable is BitmapDrawable)
        avatar.performClick()
        assertEquals(ProfileActivity::class.java.name, startedActivity(activity))
    }

    @Test
    fun badgesCountBookingsAndUnreadInboxAndAnActiveBookingOpensItsDetail() {
        val repository = signedIn()
        val userId = repository.userInfo!!.userId
        val bookId = book(repository, "Jalan Ampang 1")
        Stand.push("newInbox", JSONObject().put("title", "Welcome").put("body", "Hello"), to = userId)
        val first = open(HomeActivity::class.java).get()
        val badge = first.findViewById<LinearLayout>(R.id.ll_my_books)
        waitFor(what = "bookings badge") { badge.visibility == View.VISIBLE }
        assertEquals("1", first.findViewById<TextView>(R.id.tv_book_number).text.toString())
        assertEquals(listOf("Menu", "My bookings"), listOf(first.findViewById<TextView>(R.id.tv_menu), badge.getChildAt(1) as TextView).map { it.text.toString() })
        // Item 5 is the notifications entry, by the order checked in the first test; an unread
        // message gives it an action view.
        val inbox = first.findViewById<NavigationView>(R.id.nav_view).menu.getItem(5)
        waitFor(what = "inbox badge") { inbox.actionView != null }
        // A second home screen, opened while the booking is active, starts that booking's detail
        // for a result with request code 103.
        val detail = open(HomeActivity::class.java).get()
        val opened = shadowOf(detail).nextStartedActivityForResult
        assertEquals(MyBookDetailActivity::class.java.name, opened.intent.component!!.className)
        assertEquals(bookId, opened.intent.getStringExtra("bookId"))
        assertEquals(103, opened.requestCode)
        // Cancelling through Stand must clear the badge on the first home screen and the
        // repository's active booking.
        Stand.push("cancel", JSONObject().put("bookId", bookId), to = userId)
        waitFor(what = "badge gone after cancel") { badge.visibility == View.GONE }
        assertNull(repository.hasOnActiveBook)
    }

    @Test
    fun inOneBookingModeTheBookingWaitingToPayReplacesHomeUnlessComingBackFromIt() {
        val repository = signedIn()
        // One-active-booking mode plus a stored booking with status 3 make home start that
        // booking's detail at once and finish.
        repository.addUserInfo(repository.userInfo!!.apply { fleetInfo!!.oneActiveOnDemandBooking = true })
        repository.addBook(Book().apply { bookId = "900001"; status = 3 })
        val home = open(HomeActivity::class.java).get()
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(MyBookDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("900001", detail.getStringExtra("bookId"))
        assertTrue(home.isFinishing)
        assertEquals("900001", repository.hasWTPBook)
        // With the "from" extra set to 1, home starts nothing and shows its own fragment instead.
        val back = open(HomeActivity::class.java, Intent().putExtra("from", 1)).get()
        assertNull(startedActivity(back))
        assertTrue(back.supportFragmentManager.findFragmentById(R.id.content_frame) != null)
    }
}

/** Signs in and lets the launcher go on to profile edit, as a new passenger's does, so later starts are this test's. */
private fun signedIn() = signIn().also {
    waitFor(what = "profile edit after sign-in") {
        // Each poll pops one started intent, so intents queued ahead of profile edit are discarded
        // until it comes up.
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className == ProfileEditActivity::class.java.name
    }
}
