/*
 * Holds two event flags that subclasses raise when a request finds no network or times out. The UI
 * observes the read-only LiveData. After handling an event it calls the matching Complete method,
 * which resets the flag to false, so the event isn't shown again when the UI observes again.
 */
package org.jalmeno.yar.cycleadvisor

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

open class ConnectionViewModel(application: Application) : AndroidViewModel(application) {

    protected var _eventNoInternetConnection = MutableLiveData(false)
    val eventNoInternetConnection: LiveData<Boolean>
        get() = _eventNoInternetConnection

    protected var _eventTimeoutConnection = MutableLiveData(false)
    val eventTimeoutConnection: LiveData<Boolean>
        get() = _eventTimeoutConnection

    fun onNoInternetConnectionComplete() {
        _eventNoInternetConnection.value = false
    }

    fun onTimeoutConnectionComplete() {
        _eventTimeoutConnection.value = false
    }
}
