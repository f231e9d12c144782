/*
 * Delivers each set value at most once: setValue raises mPending, and the wrapping Observer
 * forwards a value only if it can clear that flag. A repeat delivery of the same value is dropped,
 * and with several observers only the first one called gets it.
 */
package com.ixledor.screentime.util

import android.util.Log

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {
    private val mPending = AtomicBoolean(false)
    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }
        super.observe(owner, Observer { t: T ->
            if (mPending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        mPending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call() {
        // postValue ends in a main-thread setValue, which raises mPending, so the null is still
        // delivered.
        postValue(null)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
