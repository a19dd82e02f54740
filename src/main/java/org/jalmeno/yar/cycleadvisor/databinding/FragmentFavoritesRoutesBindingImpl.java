package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;

import org.jalmeno.yar.cycleadvisor.R;

/**
 * The layout declares no variables, so there is nothing to bind: the views are found by id once.
 */
public class FragmentFavoritesRoutesBindingImpl extends FragmentFavoritesRoutesBinding {
  public FragmentFavoritesRoutesBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0,
        root.findViewById(R.id.favorites_routes_list),
        root.findViewById(R.id.no_favorite_routes_linear_layout));
    setRootTag(root);
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
  }
}
