/*
 * Hosts the app's navigation screens and links them to the OsmAnd map helper and the Play Services
 * security provider. On create it picks the start screen from the saved auth token and wires the
 * action bar. It also registers a package-local receiver that turns show-location broadcasts into
 * OsmAndManager.showMapPoint calls. Each resume re-inits OsmAndManager, whose ready callback
 * re-broadcasts a launch intent's coordinates to that receiver. A failed provider install may show
 * a Play Services dialog; its result sets a flag that triggers one retry in onPostResume.
 * Preferences record whether the activity is alive between onCreate and onDestroy.
 */
package org.jalmeno.yar.cycleadvisor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager
import org.jalmeno.yar.cycleadvisor.service.CycleAdvisorLocationService.Companion.SHOW_LOCATION_ON_MAP_ACTION

class MainActivity : AppCompatActivity(), OsmAndManager.OsmAndInitializedListener,
    ProviderInstaller.ProviderInstallListener {
    private lateinit var navController: NavController
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var retryProviderInstall = false
    private val preferencesManager by lazy { PreferencesManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics

        setContentView(R.layout.activity_main)

        // Runs in the background and reports back through onProviderInstalled or
        // onProviderInstallFailed on this activity.
        ProviderInstaller.installIfNeededAsync(this, this)

        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        navController = navHostFragment.navController
        setupNavigationGraph()
        setupNavigationDestinationChangedListener()

        NavigationUI.setupActionBarWithNavController(this, navController)
        // The receiver is a lateinit field, so it must be built here before either
        // registerReceiver call uses it.
        initShowLocationOnMapBroadcastReceiver()
        // RECEIVER_NOT_EXPORTED only exists from Android 13; on older versions ContextCompat keeps
        // the receiver to this app with a signature permission that the manifest declares.
        if (SDK_INT >= VERSION_CODES.TIRAMISU) {
            registerReceiver(
                broadcastReceiver,
                IntentFilter(SHOW_LOCATION_ON_MAP_ACTION),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                this,
                broadcastReceiver,
                IntentFilter(SHOW_LOCATION_ON_MAP_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // Stays true until onDestroy writes false.
        preferencesManager.saveIsActivityRunning(true)

        // Login screen is locked to portrait, other screens follow the sensor
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.loginFragment) {
                requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            } else if (requestedOrientation != SCREEN_ORIENTATION_FULL_SENSOR) {
                requestedOrientation = SCREEN_ORIENTATION_FULL_SENSOR
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This activity is passed as the OsmAndInitializedListener, so onOsmAndInitialized runs
        // once the manager is ready.
        OsmAndManager.getInstance(this, preferencesManager)
            .init(this)
    }

    /**
     * Applies only when the activity was started with the show-location action and both
     * coordinates. The extras are re-sent as a broadcast limited to this package, so the receiver
     * from onCreate hands them to showMapPoint.
     */
    override fun onOsmAndInitialized() {
        if (intent.action == SHOW_LOCATION_ON_MAP_ACTION &&
            intent.extras!!.containsKey("latitude") && intent.extras!!.containsKey("longitude")
        ) {
            sendBroadcast(
                Intent(SHOW_LOCATION_ON_MAP_ACTION).setPackage("org.jalmeno.yar.cycleadvisor").putExtras(intent.extras!!)
            )
        }
    }

    override fun onDestroy() {
        // Unregisters the receiver registered in onCreate before the OsmAnd manager is cleaned up.
        unregisterReceiver(broadcastReceiver)
        OsmAndManager.getInstance(this, preferencesManager).cleanup()
        preferencesManager.saveIsActivityRunning(false)
        super.onDestroy()
    }

    override fun onSupportNavigateUp() =
        navController.navigateUp()

    @Suppress("deprecation")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the activity, so they are passed on to the fragment currently shown by the
        // nav host.
        findCurrentFragment()?.onActivityResult(requestCode, resultCode, data)
        // This code comes from the Play Services error dialog in onProviderInstallFailed; the
        // retry itself waits for onPostResume.
        if (requestCode == ERROR_PROVIDER_INSTALL_REQUEST_CODE) {
            retryProviderInstall = true
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this)
        }
        // The flag is cleared after each check, so one dialog result leads to one retry.
        retryProviderInstall = false
    }

    /**
     * Finds the child fragment of the nav host whose class name equals the className of the
     * current fragment destination.
     */
    private fun findCurrentFragment(): Fragment? {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.navHostFragment)
        val destination =
            navHostFragment?.findNavController()?.currentDestination as FragmentNavigator.Destination
        val fragments = navHostFragment!!.childFragmentManager.fragments.filterNotNull()
        return fragments.find { it::class.java.name == destination.className }
    }

    private fun setupNavigationGraph() {
        val navGraph = navController.navInflater.inflate(R.navigation.navigation)
        navGraph.setStartDestination(
            if (preferencesManager.getAuthToken().isBlank()) {
                R.id.loginFragment
            } else {
                R.id.routesFragment
            }
        )
        navController.graph = navGraph
    }

    private fun setupNavigationDestinationChangedListener() {
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            if (destination.id == R.id.routeFragment && arguments != null) {
                // The route screen's action bar label becomes the "title" argument passed to it.
                val routeName = arguments.getString("title")
                destination.label = routeName
            }
        }
    }

    private fun initShowLocationOnMapBroadcastReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Missing numeric extras fall back to 0 and 0.0.
                val id = intent.getLongExtra("nearby_object_id", 0L)
                val latitude = intent.getDoubleExtra("latitude", 0.0)
                val longitude = intent.getDoubleExtra("longitude", 0.0)
                val name = intent.getStringExtra("name")!!
                val description = intent.getStringExtra("description")!!
                val categories = intent.getStringExtra("categories")!!

                OsmAndManager.getInstance(this@MainActivity, preferencesManager).showMapPoint(
                    id, name, description, categories, latitude, longitude
                )
            }
        }
    }

    /**
     * Nothing is done on success.
     */
    override fun onProviderInstalled() { }

    override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        val availability = GoogleApiAvailability.getInstance()
        // For resolvable errors, the dialog's result comes back through onActivityResult with
        // ERROR_PROVIDER_INSTALL_REQUEST_CODE. Cancelling the dialog shows the snackbar; any other
        // error shows it at once.
        if (availability.isUserResolvableError(errorCode)) {
            availability.showErrorDialogFragment(
                /* activity = */ this,
                /* errorCode = */ errorCode,
                /* requestCode = */ ERROR_PROVIDER_INSTALL_REQUEST_CODE
            ) {
                showSnackBar(R.string.google_play_services_not_enabled)
            }
        } else {
            showSnackBar(R.string.google_play_services_not_enabled)
        }
    }

    private fun showSnackBar(@StringRes messageResId: Int) {
        // The snackbar is anchored to the nav host view.
        Snackbar.make(findViewById(R.id.navHostFragment), messageResId, Snackbar.LENGTH_LONG)
            .show()
    }

    companion object {
        private const val ERROR_PROVIDER_INSTALL_REQUEST_CODE = 10043
    }
}
