/*
 * Shared helpers for fragments hosted by a BaseActivity: the activity's view model, a one-shot
 * observer, a connectivity snapshot and a login check. It also provides a hook that hides the
 * loading overlay once the view is shown and no background work is running.
 */
package com.pririrex.profilimebakanlar.view.fragments

import android.net.ConnectivityManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.pririrex.profilimebakanlar.view.activities.BaseActivity

open class BaseFragment : Fragment() {
    private var cachedView: View? = null

    /**
     * Throws if the host activity is not a BaseActivity.
     */
    fun mainViewModel() = (requireActivity() as BaseActivity).getViewModel()

    fun cachedView() = cachedView

    /** Observes until the first value, then removes the observer, so a repeated load leaves none behind. */
    fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) =
        observe(owner, object : Observer<T> {
            override fun onChanged(value: T) {
                // The observer is removed before it runs, so a value posted from inside it is not
                // delivered here again.
                removeObserver(this)
                observer(value)
            }
        })

    fun internetState(): LiveData<Boolean> {
        val connectivity = requireContext().getSystemService(ConnectivityManager::class.java)
        // The connection state is read once, and the returned LiveData does not follow later
        // changes.
        return MutableLiveData(connectivity.activeNetworkInfo?.isConnected == true)
    }

    fun runIfLoggedIn(block: () -> Unit) {
        // A missing user or an empty cookie counts as logged out, and block is skipped.
        if (!BaseActivity.currentUser()?.cookie.isNullOrEmpty()) block()
    }

    /** Keeps the view for the next onCreateView and hides the loading overlay once shown, unless loading. */
    fun runWhenVisible(view: View) {
        cachedView = view
        // post defers the check until the view is attached; it then reads the flag that
        // MainActivity's work observer sets.
        view.post { if (BaseActivity.loadingState().value != true) hideDataLoading() }
    }

    /**
     * Does nothing by default; subclasses override it to hide their overlay.
     */
    open fun hideDataLoading() {}
}
