/*
 * Keeps one LiveData per string key and creates it on the first observe. Observers of the same key
 * share its updates, each tied to its owner's lifecycle.
 */
package com.pririrex.profilimebakanlar.utils

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

object EventBus {
    private val events = HashMap<String, MutableLiveData<Any>>()

    fun observe(key: String, owner: LifecycleOwner, observer: Observer<Any>) =
        events.getOrPut(key) { MutableLiveData() }.observe(owner, observer)
}
