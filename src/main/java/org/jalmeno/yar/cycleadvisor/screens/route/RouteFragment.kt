/*
 * Shows one stored route's details and lets the user open it on the map or start navigation. The
 * route id comes from the fragment arguments and is passed to a RouteViewModel built by a factory
 * with the DAO, preferences and OsmAnd manager. The fragment observes the view model's LiveData to
 * fill the route views, post loading progress to a notification and react to the "OsmAnd not
 * initialized" and "no GPX file" events. Navigation starts only after OsmAnd is initialized,
 * location permission is granted and, on Android 13 and later, the notifications permission is
 * granted too.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import android.Manifest
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.MainActivity
import org.jalmeno.yar.cycleadvisor.PermissionsChecker
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.database.Route
import org.jalmeno.yar.cycleadvisor.databinding.FragmentRouteBinding
import org.jalmeno.yar.cycleadvisor.notifications.CycleAdvisorNotificationManager
import org.jalmeno.yar.cycleadvisor.osmand.OsmAndManager
import java.io.File
import kotlin.math.round
import kotlin.math.roundToInt

class RouteFragment : Fragment() {

    companion object {
        /**
         * The channel is created under this id in onCreateView, and initNotificationBuilder builds
         * the progress notification for the same id.
         */
        const val LOAD_PROGRESS_NOTIFICATION_CHANNEL_ID = "load_progress_notification"
    }

    private lateinit var viewModel: RouteViewModel

    private val preferenceManager: PreferencesManager by lazy {
        PreferencesManager(context = App.context)
    }

    private val permissionsChecker = PermissionsChecker()

    /**
     * Holds -1 until onCreateView reads the "routeId" argument; it is also used as the progress
     * notification id and in the per-route opt-out list.
     */
    private var routeId: Long = -1

    private lateinit var binding: FragmentRouteBinding

    private lateinit var notificationManager: CycleAdvisorNotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder

    /**
     * Both launchers are registered in property initializers, so registration happens while the
     * fragment is being constructed, as the Activity Result API requires; a denied request does
     * nothing here.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // On Android 13 and later, navigation waits for the notifications permission too.
                // As when the permission was already granted, the nearby-objects option doesn't
                // matter here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestNotificationsPermission()
                } else {
                    viewModel.startRouteNavigation()
                }
            }
        }

    /**
     * Last step of the permission chain: only a grant starts navigation, and a denial leaves
     * navigation not started.
     */
    private val notificationsPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                viewModel.startRouteNavigation()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_route,
            container,
            false
        )

        notificationManager = CycleAdvisorNotificationManager(requireContext())
        // The channel must exist before initNotificationBuilder creates a builder for this channel
        // id.
        notificationManager.createNotificationChannel(
            LOAD_PROGRESS_NOTIFICATION_CHANNEL_ID,
            "Loading progress channel"
        )

        // Bundle.getLong returns 0 when the key is missing, so routeId is never left at -1 after
        // this line.
        routeId = requireArguments().getLong("routeId")

        // initViewModel must run after routeId is set because the factory receives it. The
        // progress observer uses notificationBuilder, which is set on the next line; LiveData
        // delivers values only once the view lifecycle is started, which is after onCreateView
        // returns.
        initViewModel()
        initNotificationBuilder()

        binding.showRouteButton.setOnClickListener {
            viewModel.showRouteOnMap()
        }

        binding.navigateRouteButton.setOnClickListener {
            startNavigation()
        }

        // The offer to load nearby objects appears only when the global preference is on and this
        // route was not opted out through the dialog's checkbox.
        if (routeId !in preferenceManager.getRouteIdsDoNotShowObjectsNotification()
            && preferenceManager.showNearbyObjects()
        ) {
            showLoadNearbyObjectsDialog()
        }

        return binding.root
    }

    private fun initNotificationBuilder() {
        notificationBuilder = notificationManager.createNotificationBuilder(
            channelId = LOAD_PROGRESS_NOTIFICATION_CHANNEL_ID,
            title = App.StringsRes.get(R.string.loading_objects),
            text = App.StringsRes.get(R.string.loading_in_progress),
            iconResId = android.R.drawable.stat_sys_download
        )
    }

    /**
     * Whichever button is pressed, a checked box saves the route id so the check in onCreateView
     * skips this dialog for this route next time. Only the positive button starts the loading.
     */
    private fun showLoadNearbyObjectsDialog() {
        val inflater: LayoutInflater = LayoutInflater.from(requireActivity())
        val view = inflater.inflate(R.layout.checkbox, null)
        val checkBox = view.findViewById<CheckBox>(R.id.skip)

        AlertDialog.Builder(requireActivity())
            .setView(view)
            .setMessage(R.string.nearby_objects_loading)
            .setPositiveButton(R.string.load) { _, _ ->
                if (checkBox.isChecked) {
                    viewModel.saveRouteIdToNotShowNotificationAboutNearbyObjects(routeId)
                }
                viewModel.loadNearbyObjects()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                if (checkBox.isChecked) {
                    viewModel.saveRouteIdToNotShowNotificationAboutNearbyObjects(routeId)
                }
            }
            .show()
    }

    private fun initViewModel() {
        val cycleAdvisorDao = CycleAdvisorDatabase.getInstance(context = requireActivity().application).cycleAdvisorDao
        val osmAndManager = OsmAndManager.getInstance(requireActivity(), preferenceManager)

        val factory = RouteViewModelFactory(cycleAdvisorDao, preferenceManager, osmAndManager, requireActivity().application, routeId)

        // Scoped to this fragment, so the same view model instance is returned when the view is
        // recreated.
        viewModel = ViewModelProvider(this, factory).get(RouteViewModel::class.java)

        viewModel.route.observe(viewLifecycleOwner) { route ->
            if (route != null) {
                updateRouteInfo(route)
            }
            // The official marker is set only for official routes and is added after the other
            // route fields are filled.
            if (route != null && route.official) {
                binding.routeName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_baseline_done_all_24, 0)
            }
        }

        viewModel.loadingNearbyObjectsProgress.observe(viewLifecycleOwner) { progress ->
            if (progress > 0) {
                // routeId.toInt() serves as the notification id, so progress updates for one route
                // replace the same notification; a progress of 0 or less is ignored.
                notificationManager.updateNotificationProgress(notificationBuilder, routeId.toInt(), progress)
            }
        }

        viewModel.eventOsmAndNotInitialized.observe(viewLifecycleOwner) {
            if (it) {
                // Each handler below calls the view model's completion method, which lets the view
                // model reset the event.
                initOsmAnd()
            }
        }

        viewModel.eventNoGpxFile.observe(viewLifecycleOwner) {
            if (it) {
                showNoGpxFileDialog()
            }
        }
    }

    private fun initOsmAnd() {
        val osmAndManager = OsmAndManager.getInstance(requireActivity(), preferenceManager)
        // The cast requires the host activity to be MainActivity.
        osmAndManager.init(requireActivity() as MainActivity)
        // Reports the event as handled so the observer in initViewModel is not triggered again for
        // the same event.
        viewModel.onOsmAndNotInitializedCompleted()
    }

    private fun showNoGpxFileDialog() {
        AlertDialog.Builder(requireActivity())
            .setMessage(R.string.no_gpx_file_dialog_message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                viewModel.onNoGpxFileCompleted()
                dialog.cancel()
            }
            .show()
    }

    /**
     * First step of the permission chain; when location is already granted it moves straight to
     * the notifications step or to navigation.
     */
    private fun requestLocationPermission() {
        if (permissionsChecker.isLocationPermissionGranted(requireActivity())) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestNotificationsPermission()
            } else {
                viewModel.startRouteNavigation()
            }

        } else {

            // Once the request has been shown before and the checker does not report the
            // permission as denied, no new request is launched. The app-settings dialog is shown
            // only when the checker reports the permission as blocked.
            if (preferenceManager.locationPermissionDialogShown()
                && !permissionsChecker.isLocationPermissionDenied(requireActivity())
            ) {
                if (permissionsChecker.isLocationPermissionBlocked(requireActivity())) {
                    permissionsChecker.showAppSettingsForLocationPermissionDialog(requireActivity())
                }
                return
            }

            // The flag is saved before launching, so the next call goes through the branch above.
            preferenceManager.setLocationPermissionDialogShown()
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun requestNotificationsPermission() {
        if (permissionsChecker.isNotificationsPermissionGranted(requireActivity())) {
            viewModel.startRouteNavigation()
        } else {

            if (preferenceManager.postNotificationsPermissionDialogShown()
                && !permissionsChecker.isNotificationsPermissionDenied(requireActivity())
            ) {
                if (permissionsChecker.isNotificationsPermissionBlocked(requireActivity())) {
                    permissionsChecker.showAppSettingsForNotificationsPermissionDialog(requireActivity())
                }
                return
            }

            // Same pattern as the location step: the flag is saved first, then the system request
            // is launched.
            preferenceManager.setPostNotificationsPermissionDialogShown()
            notificationsPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun startNavigation() {
        // When OsmAnd is not initialized, this tap only initializes it and does not go on to the
        // permission chain.
        if (viewModel.isOsmAndInitialized) {
            requestLocationPermission()
        } else {
            initOsmAnd()
        }
    }

    private fun updateRouteInfo(route: Route) {
        // Falls back to the stub image when the stored image file is not on disk.
        val file = File(route.imagePath)
        if (file.exists()) {
            binding.routeImage.setImageBitmap(BitmapFactory.decodeFile(route.imagePath))
        } else {
            binding.routeImage.setImageResource(R.drawable.route_image_stub)
        }
        binding.routeName.text = route.name
        binding.routeDescription.text = route.description
        updateRouteBestTimeOfYear(route.bestTimeOfYear)
        updateRouteDifficulty(route.difficulty)
        updateRouteLength(route.lengthInMeters)
        updateRouteDuration(route.duration)
    }

    private fun updateRouteDifficulty(difficulty: Int) {
        // -1 means the difficulty is unknown, so a dash is shown and no icon is set.
        if (difficulty == -1) {
            binding.routeDifficulty.text = "—"
        } else {
            val routeDifficulty = RouteDifficulties.from(difficulty)
            binding.routeDifficulty.text = routeDifficulty.toString()
            binding.routeDifficulty.setCompoundDrawablesRelativeWithIntrinsicBounds(routeDifficulty.getIcon(requireContext()), null, null, null)
        }
    }

    private fun updateRouteBestTimeOfYear(bestTimeOfYear: List<Int>) {
        if (bestTimeOfYear.isNotEmpty()) {
            binding.routeBestTimeOfYear.text = getMonthRange(bestTimeOfYear)
        } else {
            binding.routeBestTimeOfYear.text = "—"
        }
    }

    private fun updateRouteLength(routeLength: Double) {
        if (routeLength > 0) {
            val factor = 100.0
            // Both values are rounded to two decimals; for example 1234.567 m gives km =
            // round(123.4567) / 100 = 1.23, shown as kilometers, while 850 m gives km = 0.85, so
            // the meter value 850.0 is shown instead.
            val km = round(routeLength / 1000 * factor) / factor
            val m = round(routeLength * factor) / factor
            binding.routeLength.text = when {
                km >= 1 -> {
                    getString(R.string.kilometer_short, km.toString())
                }
                else -> {
                    getString(R.string.meter_short, m.toString())
                }
            }
        } else {
            binding.routeLength.text = "—"
        }
    }

    private fun updateRouteDuration(routeDuration: Double) {
        // The duration is treated as hours, since days are derived by dividing it by 24.
        if (routeDuration > 0) {
            val factor = 10.0
            // Whole values stay integers, others are rounded to one decimal place
            val hours = if (routeDuration % 1 == 0.0) { routeDuration.roundToInt() } else { round(routeDuration * factor) / factor }
            // For example, 36 gives days = round(15.0) / 10 = 1.5, shown through the day plurals
            // with count 1. A value of 48 gives exactly 2 days, and 5.5 gives days = 0.2, so the
            // hour plurals are used with count 5.
            val days = if (routeDuration % 24 == 0.0) { (routeDuration / 24).roundToInt() } else { round(routeDuration / 24 * factor) / factor }
            binding.routeDuration.text = when {
                // hours and days are Int or Double depending on the branch taken, so the
                // comparison converts to Double and the plurals convert back to Int, dropping any
                // fraction.
                days.toDouble() >= 1 -> {
                    App.StringsRes.getPlurals(R.plurals.days, days.toInt())
                }
                else -> {
                    App.StringsRes.getPlurals(R.plurals.hours, hours.toInt())
                }
            }
        } else {
            binding.routeDuration.text = "—"
        }
    }
}
