package com.mivitra.lib.library

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * A MutableLiveData that hands each value set after an observer registered to that observer once,
 * so a value is not replayed to observers added later (e.g. after a configuration change).
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    private var version = 0

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val seen = intArrayOf(version)
        super.observe(owner, Observer<T> {
            if (seen[0] < version) {
                seen[0] = version
                observer.onChanged(it)
            }
        })
    }

    override fun setValue(value: T?) {
        version++
        super.setValue(value)
    }

    fun call() {
        value = null
    }
}
