/*
 * Holds the own-routes screen's list and its placeholder layout as final fields, each set once by
 * the constructor.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Exposes the own routes list and its empty placeholder from fragment_my_routes as non-null fields.
 */
public abstract class FragmentMyRoutesBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView myRoutesList;

  @NonNull
  public final LinearLayout noOwnRoutesLinearLayout;

  /**
   * Both views arrive ready-made from a subclass, and the component and field count are handed to
   * ViewDataBinding unchanged.
   */
  protected FragmentMyRoutesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView myRoutesList,
      LinearLayout noOwnRoutesLinearLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.myRoutesList = myRoutesList;
    this.noOwnRoutesLinearLayout = noOwnRoutesLinearLayout;
  }
}
