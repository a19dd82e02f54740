/*
 * Lists routes in a RecyclerView, one row per Route with an image, a name and a flattened
 * description. Assigning data replaces the whole list and redraws every row; the fragments also
 * call notifyDataSetChanged directly so that rows check their image file again. Each view holder
 * keeps the id of the route last bound to it. Its click listener reads that id and the displayed
 * name at click time to navigate to the route screen, so bind must set both before a row is
 * tapped.
 */
package org.jalmeno.yar.cycleadvisor.screens.routes

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.jalmeno.yar.cycleadvisor.R
import org.jalmeno.yar.cycleadvisor.database.Route
import org.jalmeno.yar.cycleadvisor.decodeBitmapFromFile

class RouteAdapter :
        RecyclerView.Adapter<RouteAdapter.RouteItemViewHolder>() {

    /**
     * Replaced as a whole; the setter reports a full data change rather than changes to single
     * items.
     */
    var data = listOf<Route>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RouteItemViewHolder.from(parent)

    override fun onBindViewHolder(holder: RouteItemViewHolder, position: Int) {
        holder.bind(data[position])
    }

    class RouteItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.route_image)
        private val nameTextView: TextView = itemView.findViewById(R.id.route_name)
        private val descriptionTextView: TextView = itemView.findViewById(R.id.route_description)
        /**
         * Overwritten on every bind, because recycled holders move between routes; it stays 0
         * until the first bind.
         */
        private var routeId: Long = 0

        init {
            descriptionTextView.viewTreeObserver.addOnGlobalLayoutListener {
                // After each layout, shows as many whole lines as fit the height. For example, a
                // height of 100 px with a line height of 30 px gives 3 lines. Setting maxLines asks
                // for another layout, so it is set only when it changes.
                val maxLines = descriptionTextView.height / descriptionTextView.lineHeight
                if (descriptionTextView.maxLines != maxLines) descriptionTextView.maxLines = maxLines
            }
            itemView.setOnClickListener {
                itemView.findNavController().navigate(
                        RoutesFragmentDirections.actionRoutesFragmentToRouteFragment(
                                routeId,
                                nameTextView.text.toString()
                        )
                )
            }
        }

        fun bind(item: Route) {
            routeId = item.id
            // Checked on each bind, so a row that showed the stub picks up the image once the file
            // exists and the adapter is told to redraw.
            if (File(item.imagePath).exists()) {
                imageView.setImageBitmap(decodeBitmapFromFile(
                        item.imagePath,
                        100,
                        100
                ))
            } else {
                imageView.setImageResource(R.drawable.route_image_stub)
            }
            nameTextView.text = item.name
            // Newlines become spaces so the text wraps as one paragraph, which the maxLines value
            // computed from the height then cuts off.
            descriptionTextView.text = item.description.replace("\n", " ")
        }

        companion object {
            fun from(parent: ViewGroup): RouteItemViewHolder {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.fragment_route_list_item, parent, false)
                return RouteItemViewHolder(view)
            }
        }
    }
}
