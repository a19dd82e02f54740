/*
 * Supplies the two route tabs for a ViewPager2. Each page position is matched against a RouteTypes
 * ordinal to create either the own-routes fragment or the favorites fragment. RouteTypes.toString
 * gives each tab its label from string resources, and from maps a position back to its entry.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import org.jalmeno.yar.cycleadvisor.App
import org.jalmeno.yar.cycleadvisor.R

class RouteTypesAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Matches the two RouteTypes entries; createFragment throws for any other position.
     */
    override fun getItemCount() = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            RouteTypes.MY.ordinal -> { MyRoutesFragment() }
            RouteTypes.FAVORITE.ordinal -> { FavoriteRoutesFragment() }
            else -> throw IllegalArgumentException("Incorrect tab position $position to create the fragment!")
        }
    }

    enum class RouteTypes(value: Int) {
        MY(0),
        FAVORITE(1);

        override fun toString(): String {
            return when (ordinal) {
                MY.ordinal -> App.StringsRes.get(R.string.my_routes)
                FAVORITE.ordinal -> App.StringsRes.get(R.string.favorite)
                else -> throw IllegalArgumentException("Incorrect enum value $ordinal to retrieve the route type string!")
            }
        }

        companion object {
            /**
             * first throws NoSuchElementException when no entry has that ordinal, for example
             * from(2).
             */
            fun from(value: Int) = values().first { it.ordinal == value }
        }
    }
}
