/*
 * Shows the routes screen: a tab strip paired with a pager of route types, and a settings entry in
 * the activity menu. onCreateView inflates the binding, builds the activity-scoped view model and
 * subscribes to its events. It then wires the pager, tabs and menu, and finally asks the view
 * model for the server's update timestamp. Each event that turns true is handled, then reported
 * back through the matching method on the view model.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.MenuProvider
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.PreferencesManager
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.CycleAdvisorDatabase
import org.jalmeno.yar.cycleadvisor.databinding.FragmentRoutesBinding

class RoutesFragment : Fragment() {

    private lateinit var binding: FragmentRoutesBinding
    private lateinit var viewModel: RoutesViewModel

    /**
     * Built on first use, from App.context rather than from the fragment's own context.
     */
    private val preferenceManager by lazy { PreferencesManager(App.context) }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_routes, container, false)
        // Must run before the timestamp load below, which uses the lateinit viewModel.
        initViewModel()

        binding.viewPager.adapter = RouteTypesAdapter(this)
        // attach() throws IllegalStateException if the pager has no adapter, so the adapter is set
        // first. Each tab's title is the string form of the route type at that position.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = RouteTypesAdapter.RouteTypes.from(position).toString()
        }.attach()

        // Passing viewLifecycleOwner removes the provider when the view is destroyed, so a
        // recreated view does not add a second settings item.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.routes_menu, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Returning false lets other providers and the activity handle every item that is
                // not settings.
                if (menuItem.itemId != R.id.settings) return false
                findNavController().navigate(RoutesFragmentDirections.actionRoutesFragmentToPreferencesFragment())
                return true
            }
        }, viewLifecycleOwner)

        // The routes are reloaded only when the server's tracks timestamp is newer than the last
        // local update.
        viewModel.loadRoutesUpdateTimestamp()

        return binding.root
    }

    private fun initViewModel() {
        val cycleAdvisorDao = CycleAdvisorDatabase.getInstance(requireActivity().application).cycleAdvisorDao
        // Scoped to the activity, so the two tab fragments share this view model.
        viewModel = ViewModelProvider(requireActivity(),
                                      RoutesViewModelFactory(
                                              cycleAdvisorDao,
                                              preferenceManager,
                                              requireActivity().application
                                      )
        )[RoutesViewModel::class.java]

        // The observers are bound to the view's lifecycle, so they detach with the view and are
        // added again for each new one. A false value is ignored.
        viewModel.eventNoInternetConnection.observe(viewLifecycleOwner) {
            if (it) {
                showSnackBar(R.string.no_internet_connection)
                viewModel.onNoInternetConnectionComplete()
            }
        }
        viewModel.eventTimeoutConnection.observe(viewLifecycleOwner) {
            if (it) {
                showSnackBar(R.string.server_not_responding)
                viewModel.onTimeoutConnectionComplete()
            }
        }
        // This event is only acknowledged; nothing is shown for it.
        viewModel.eventRoutesLoadingFinish.observe(viewLifecycleOwner) {
            if (it) viewModel.onRoutesLoadingFinishCompleted()
        }
    }

    private fun showSnackBar(@StringRes messageResId: Int) {
        Snackbar.make(binding.root, messageResId, Snackbar.LENGTH_LONG).show()
    }
}
