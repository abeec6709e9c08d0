package com.mivitra.lib.library

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus

/** The app's one Otto bus; a post from another thread is delivered on the main thread. */
class BusProvider private constructor() : Bus() {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.post(event)
        else handler.post { super.post(event) }
    }

    companion object {
        private val instance = BusProvider()

        @JvmStatic
        fun getInstance(): BusProvider = instance
    }
}
