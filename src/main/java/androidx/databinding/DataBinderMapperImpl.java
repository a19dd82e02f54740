/*
 * Resolves a layout resource id to the binding object for an inflated view tree. The single-root
 * lookup tests the id against each of the five fragment layouts in turn and builds the matching
 * Impl over the root view. Every other lookup answers null, or 0 for a tag.
 */
package androidx.databinding;

import android.view.View;

import org.jalmeno.yar.cycleadvisor.R;
import org.jalmeno.yar.cycleadvisor.databinding.FragmentFavoritesRoutesBindingImpl;
import org.jalmeno.yar.cycleadvisor.databinding.FragmentLoginBindingImpl;
import org.jalmeno.yar.cycleadvisor.databinding.FragmentMyRoutesBindingImpl;
import org.jalmeno.yar.cycleadvisor.databinding.FragmentRouteBindingImpl;
import org.jalmeno.yar.cycleadvisor.databinding.FragmentRoutesBindingImpl;

/**
 * The mapper DataBindingUtil looks up: maps each of the app's binding layouts to its binding.
 * The layouts hold no variables or binding tags, so only the single-root lookup is served.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout left out of this chain gets no binding, so adding its Impl class is not enough for
    // a new layout to be bound.
    if (layoutId == R.layout.fragment_login) return new FragmentLoginBindingImpl(component, view);
    if (layoutId == R.layout.fragment_routes) return new FragmentRoutesBindingImpl(component, view);
    if (layoutId == R.layout.fragment_my_routes) return new FragmentMyRoutesBindingImpl(component, view);
    if (layoutId == R.layout.fragment_favorites_routes) return new FragmentFavoritesRoutesBindingImpl(component, view);
    if (layoutId == R.layout.fragment_route) return new FragmentRouteBindingImpl(component, view);
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Resource id 0 is never a valid id, so no tag resolves to a layout.
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    return null;
  }
}
