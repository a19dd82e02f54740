/*
 * Runs the login screen, which takes email and password or starts Google, Facebook or VK sign-in
 * and passes each result to LoginViewModel. Social sign-ins launch an activity for a result.
 * onActivityResult uses the request code to send the Google data or the returned auth code to the
 * view model. The fragment observes the view model's LiveData: it saves non-blank tokens and shows
 * error text. For each true one-shot event, it shows a snackbar or signs out of Google, then calls
 * the matching on…Complete method. When authentication finishes, it hides the keyboard and
 * navigates to the routes screen.
 */
package org.jalmeno.yar.cycleadvisor.screens.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.material.snackbar.Snackbar

import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.AuthWebActivity
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.databinding.FragmentLoginBinding

class LoginFragment : Fragment() {

    /**
     * Assigned in onCreateView; click listeners and observers read it, so they must not run before
     * the view exists.
     */
    private lateinit var binding: FragmentLoginBinding
    /**
     * Assigned in initViewModel, which onCreateView calls before any button can be clicked.
     */
    private lateinit var viewModel: LoginViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment's root view is returned and attached by the
        // framework, not added here.
        binding = DataBindingUtil
            .inflate(inflater, R.layout.fragment_login, container, false)

        hideHomeBackButton()
        // Observers are tied to viewLifecycleOwner, so each new view registers them again and they
        // stop when the view is destroyed.
        initViewModel()

        binding.buttonLogin.setOnClickListener {
            val login = binding.emailField.text.toString()
            val password = binding.passwordField.text.toString()

            viewModel.login(login, password)
        }

        binding.googleSignInButton.setOnClickListener {
            // The Intent comes from the view model; its result comes back to onActivityResult
            // under RC_SIGN_IN.
            startActivityForResult(viewModel.googleSignIn(requireContext()), RC_SIGN_IN)
        }

        binding.facebookSignInButton.setOnClickListener {
            startFacebookAuth()
        }

        binding.vkSignInButton.setOnClickListener {
            startVkAuth()
        }

        return binding.root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no data, for example a cancelled sign-in, is dropped without any message.
        if(data == null) return
        when (requestCode) {
            RC_SIGN_IN -> {
                viewModel.handleGoogleSignIn(data)
            }
            RC_VK_AUTH_CODE -> {
                val authCode = data.getStringExtra(AuthWebActivity.EXTRA_AUTH_CODE)
                // A missing or blank code shows a failure snackbar instead of calling the view
                // model.
                if (authCode.isNullOrBlank())
                    showSnackBar(R.string.vk_sign_in_failed)
                else
                    viewModel.loginViaVK(authCode)
            }
            RC_FB_AUTH_CODE -> {
                val authCode = data.getStringExtra(AuthWebActivity.EXTRA_AUTH_CODE)
                if (authCode.isNullOrBlank())
                    showSnackBar(R.string.facebook_sign_in_failed)
                else
                    viewModel.loginViaFacebook(authCode)
            }
        }
    }

    private fun initViewModel() {
        // Scoped to this fragment, so the view model outlives view recreation and is built by the
        // factory with the Application.
        viewModel = ViewModelProvider(
            this,
            LoginViewModelFactory(
                    requireActivity().application
            )
        ).get(LoginViewModel::class.java)

        viewModel.authToken.observe(viewLifecycleOwner, Observer {
            updateAuthToken(it)
        })

        // Each boolean event below acts only on true, and its handler then reports the event as
        // handled to the view model.
        viewModel.eventAuthenticationFinish.observe(viewLifecycleOwner, Observer {
            if (it) finishAuthentication()
        })

        viewModel.errorMessage.observe(viewLifecycleOwner, Observer {
            updateErrorMessage(it)
        })

        viewModel.eventNoInternetConnection.observe(viewLifecycleOwner, Observer {
            if (it) showNoInternetConnectionMessage()
        })

        viewModel.eventTimeoutConnection.observe(viewLifecycleOwner, Observer {
            if (it) showServerNotRespondingMessage()
        })

        viewModel.eventGoogleAccountInvalid.observe(viewLifecycleOwner, Observer {
            if (it) showGoogleSignInFailedMessage()
        })

        viewModel.eventGoogleSignOut.observe(viewLifecycleOwner, Observer {
            if (it) signOutFromGoogle()
        })
    }

    private fun startFacebookAuth() {
        // Connectivity is checked before the web activity opens; when offline, this shows the same
        // snackbar as the view model's no-connection event.
        if (App.Connectivity.isConnected) {
            startActivityForResult(
                Intent(requireContext(), AuthWebActivity::class.java).putExtra(
                    AuthWebActivity.AUTH_PROVIDER,
                    AuthWebActivity.FB_PROVIDER_NAME
                ),
                RC_FB_AUTH_CODE
            )
        } else showNoInternetConnectionMessage()
    }

    private fun startVkAuth() {
        if (App.Connectivity.isConnected) {
            startActivityForResult(
                Intent(requireContext(), AuthWebActivity::class.java).putExtra(
                    AuthWebActivity.AUTH_PROVIDER,
                    AuthWebActivity.VK_PROVIDER_NAME
                ),
                RC_VK_AUTH_CODE
            )
        } else showNoInternetConnectionMessage()
    }

    private fun updateErrorMessage(errorMessage: String) {
        // INVISIBLE keeps the view's space in the layout, and the previous text stays in place
        // until a new message replaces it.
        if (errorMessage.isEmpty()) {
            binding.errorMessage.visibility = View.INVISIBLE
        } else {
            binding.errorMessage.visibility = View.VISIBLE
            binding.errorMessage.text = errorMessage
        }
    }

    private fun updateAuthToken(authToken: String) {
        // Blank tokens, such as an empty string, are never passed on to be saved.
        if (authToken.isBlank())
            return
        viewModel.saveAuthToken(authToken)
    }

    private fun finishAuthentication() {
        // Marks the event handled before navigating, so it does not fire again for a later view.
        viewModel.onAuthenticationFinishComplete()

        val inputMethodManager =
            requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses this view's window token so the keyboard does not stay open on the routes screen.
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)

        findNavController()
            .navigate(
                LoginFragmentDirections
                    .actionLoginFragmentToRoutesFragment()
            )
    }

    private fun showNoInternetConnectionMessage() {
        showSnackBar(R.string.no_internet_connection)
        viewModel.onNoInternetConnectionComplete()
    }

    private fun showServerNotRespondingMessage() {
        showSnackBar(R.string.server_not_responding)
        viewModel.onTimeoutConnectionComplete()
    }

    private fun showGoogleSignInFailedMessage() {
        showSnackBar(R.string.google_sign_in_failed)
        viewModel.onGoogleAccountInvalidComplete()
    }

    private fun signOutFromGoogle() {
        // Builds the client from the view model's googleSignInOptions so the sign-out applies to
        // the account configured there; completion is reported without waiting for signOut to
        // finish.
        val googleSignInClient = GoogleSignIn.getClient(
                requireActivity(),
                viewModel.googleSignInOptions
        )
        googleSignInClient.signOut()

        viewModel.onGoogleSignOutComplete()
    }

    private fun showSnackBar(message: Int) {
        // message is a string resource id; requireView throws if the fragment has no view.
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    private fun hideHomeBackButton() {
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (requireActivity() as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(false)
    }

    companion object {
        /**
         * These codes tell the three activity results apart in onActivityResult, so they must stay
         * distinct.
         */
        const val RC_SIGN_IN = 1
        const val RC_VK_AUTH_CODE = 101
        const val RC_FB_AUTH_CODE = 1001
    }
}
