package com.ralvalix.pegasus

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ralvalix.pegasus.data.source.Repository
import com.ralvalix.pegasus.ui.sign.SignInActivity
import com.ralvalix.pegasus.ui.sign.SignInViewModel
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The backend stand-in (stubs/server.js) that .ci/run starts; its test hooks. */
object Stand {
    val url: String = System.getProperty("stub.url") ?: "http://127.0.0.1:3000"
    private val http = OkHttpClient()

    private fun call(path: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(url + path)
        if (body != null) request.post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
        return http.newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
    }

    /** Pushes a server event to the connected app. */
    fun push(event: String, data: JSONObject, to: String? = null): JSONObject =
            call("/_push", JSONObject().put("event", event).put("data", data).put("to", to))

    fun set(settings: JSONObject): JSONObject = call("/_set", settings)
    fun state(): JSONObject = call("/_state", null)
}

/** Reads the private field [name] of this object (of a Kotlin object, its static field). */
fun Any.privateField(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** Runs the main looper until [done] holds, letting socket and IO threads answer meanwhile. */
fun waitFor(timeoutMs: Long = 15000, what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(25)
    }
}

fun <A : Activity> open(type: Class<A>, intent: Intent? = null): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup()

/** Signs a passenger in through the launcher's view model, as the sign-in screen does, and gives the store. */
fun signIn(phone: String = "60" + (100000000L + (Math.random() * 899999999).toLong())): Repository {
    val activity = open(SignInActivity::class.java).get()
    val presenter: SignInViewModel = activity.getPresenter()!!
    val repository = presenter.repository
    waitFor(what = "countries") { presenter.countryObserver.value != null }
    presenter.signIn(phone.takeLast(9), "test-device", "", "1234")
    waitFor(what = "signed in") { repository.userInfo != null }
    return repository
}

/** The next Activity [activity] started, past intents with no component (a permission request). */
fun startedActivity(activity: Activity): String? {
    val shadow = shadowOf(activity)
    while (true) {
        val intent = shadow.nextStartedActivity ?: return null
        intent.component?.let { return it.className }
    }
}

/** The next Activity intent the app started that [match]es, past others (such as sign-in's own). */
fun started(match: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    waitFor(what = "started activity") { generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
    return found!!
}

fun started(type: Class<*>) = started { it.component?.className == type.name }
