/*
 * Lets ViewModelProvider build LoginViewModel, whose constructor needs the Application.
 */
package org.jalmeno.yar.cycleadvisor.screens.login

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LoginViewModelFactory(
    private val application: Application
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only LoginViewModel is built here. Any other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            // The cast holds because the check passed: modelClass is LoginViewModel or one of its
            // supertypes.
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
