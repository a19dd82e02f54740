/*
 * Holds the favourites screen's list and its placeholder layout as final fields, each assigned
 * once in the constructor from views that a subclass looks up.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Exposes the favorite routes list and its empty placeholder from fragment_favorites_routes as non-null fields.
 */
public abstract class FragmentFavoritesRoutesBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView favoritesRoutesList;

  @NonNull
  public final LinearLayout noFavoriteRoutesLinearLayout;

  /**
   * The binding component and local field count go to ViewDataBinding unchanged; the Impl passes 0
   * for the count.
   */
  protected FragmentFavoritesRoutesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView favoritesRoutesList,
      LinearLayout noFavoriteRoutesLinearLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.favoritesRoutesList = favoritesRoutesList;
    this.noFavoriteRoutesLinearLayout = noFavoriteRoutesLinearLayout;
  }
}
