/*
 * Shows the user's favorite routes in a list, with an empty-state layout when there are none. The
 * view model is keyed on the activity, so this fragment gets the same RoutesViewModel instance as
 * MyRoutesFragment. onCreateView inflates the binding, gets the view model, installs a
 * RouteAdapter and only then starts observing, because updateRoutesList casts the list's adapter
 * to RouteAdapter. Unlike the other tab, this fragment acknowledges the shared images-finished
 * event after redrawing its rows.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.database.Route
import org.jalmeno.yar.cycleadvisor.databinding.FragmentFavoritesRoutesBinding

class FavoriteRoutesFragment : Fragment() {

    private lateinit var binding: FragmentFavoritesRoutesBinding
    private lateinit var viewModel: RoutesViewModel

    /**
     * Lazy, so it is built only when initViewModel hands it to the factory.
     */
    private val preferenceManager by lazy { PreferencesManager(App.context) }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_favorites_routes, container, false)
        initViewModel()

        binding.favoritesRoutesList.adapter = RouteAdapter()

        viewModel.favoriteRoutes.observe(viewLifecycleOwner, this::updateRoutesList)
        // Redraws every row so rows that showed the stub can load their image file now. It then
        // acknowledges the event on the shared view model, which MyRoutesFragment leaves for this
        // fragment to do.
        viewModel.eventImagesDownloadingFinish.observe(viewLifecycleOwner) { finished ->
            if (finished) {
                (binding.favoritesRoutesList.adapter as RouteAdapter).notifyDataSetChanged()
                viewModel.onImagesDownloadingFinishCompleted()
            }
        }

        return binding.root
    }

    /**
     * A null or empty list shows the empty-state layout. A null list also leaves the adapter's
     * current rows in place, while an empty list clears them through the adapter's data setter.
     */
    private fun updateRoutesList(data: List<Route>?) {
        binding.noFavoriteRoutesLinearLayout.visibility =
                if (data.isNullOrEmpty()) View.VISIBLE else View.GONE
        data?.let { (binding.favoritesRoutesList.adapter as RouteAdapter).data = data }
    }

    private fun initViewModel() {
        val cycleAdvisorDao = CycleAdvisorDatabase.getInstance(requireActivity().application).cycleAdvisorDao
        viewModel = ViewModelProvider(requireActivity(),
                                      RoutesViewModelFactory(
                                              cycleAdvisorDao,
                                              preferenceManager,
                                              requireActivity().application
                                      )
        )[RoutesViewModel::class.java]
    }
}
