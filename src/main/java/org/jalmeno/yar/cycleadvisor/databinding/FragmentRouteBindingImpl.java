/*
 * Builds the route details binding over an inflated root. It looks up nine ids under that root and
 * passes the views, in the base constructor's order, with a local field count of 0. The other
 * ViewDataBinding hooks are empty or answer false, since nothing is observed.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;

import org.jalmeno.yar.cycleadvisor.R;

/**
 * The layout declares no variables, so there is nothing to bind: the views are found by id once.
 */
public class FragmentRouteBindingImpl extends FragmentRouteBinding {
  public FragmentRouteBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0,
        root.findViewById(R.id.route_image),
        root.findViewById(R.id.route_name),
        root.findViewById(R.id.route_description),
        root.findViewById(R.id.route_best_time_of_year),
        root.findViewById(R.id.route_difficulty),
        root.findViewById(R.id.route_length),
        root.findViewById(R.id.route_duration),
        root.findViewById(R.id.show_route_button),
        root.findViewById(R.id.navigate_route_button));
    // Tags the root with this binding, which lets DataBindingUtil.getBinding return it for the
    // view.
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
