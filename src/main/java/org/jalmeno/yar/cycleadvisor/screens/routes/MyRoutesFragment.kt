/*
 * Shows the routes the user owns, with an empty-state layout when the list is null or empty. Setup
 * follows the same order as the favorites tab: the binding, then the activity-scoped
 * RoutesViewModel that it shares with that tab, then a RouteAdapter, then the observers. This
 * order means the adapter casts in the callbacks always find a RouteAdapter.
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
import org.jalmeno.yar.cycleadvisor.databinding.FragmentMyRoutesBinding

class MyRoutesFragment : Fragment() {

    private lateinit var binding: FragmentMyRoutesBinding
    private lateinit var viewModel: RoutesViewModel

    /**
     * Lazy, so it is created only when initViewModel passes it to RoutesViewModelFactory.
     */
    private val preferenceManager by lazy { PreferencesManager(App.context) }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_my_routes, container, false)
        initViewModel()

        binding.myRoutesList.adapter = RouteAdapter()

        viewModel.ownRoutes.observe(viewLifecycleOwner, this::updateRoutesList)
        // Rows showing the stub load their image file once images finish downloading. The event
        // is left for FavoriteRoutesFragment to acknowledge, so that tab is refreshed too.
        viewModel.eventImagesDownloadingFinish.observe(viewLifecycleOwner) { finished ->
            if (finished) (binding.myRoutesList.adapter as RouteAdapter).notifyDataSetChanged()
        }

        return binding.root
    }

    /**
     * With null, the empty-state layout shows but the adapter keeps its previous rows. An empty
     * list shows the layout and also clears the rows through the adapter's data setter.
     */
    private fun updateRoutesList(data: List<Route>?) {
        binding.noOwnRoutesLinearLayout.visibility =
                if (data.isNullOrEmpty()) View.VISIBLE else View.GONE
        data?.let { (binding.myRoutesList.adapter as RouteAdapter).data = data }
    }

    /**
     * ViewModelProvider keyed on the activity returns the RoutesViewModel that already exists if
     * the other tab created it first. In that case the factory and the DAO built here go unused.
     */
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
