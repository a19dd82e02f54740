/*
 * Builds the login binding over an inflated root. Each of the seven ids is looked up under that
 * root, and the views go to the base constructor with a local field count of 0. The remaining
 * ViewDataBinding hooks have nothing to track, so they are empty or answer false.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;

import org.jalmeno.yar.cycleadvisor.R;

/**
 * The layout declares no variables, so there is nothing to bind: the views are found by id once.
 */
public class FragmentLoginBindingImpl extends FragmentLoginBinding {
  public FragmentLoginBindingImpl(Object bindingComponent, View root) {
    super(bindingComponent, root, 0,
        root.findViewById(R.id.email_field),
        root.findViewById(R.id.password_field),
        root.findViewById(R.id.error_message),
        root.findViewById(R.id.button_login),
        root.findViewById(R.id.google_sign_in_button),
        root.findViewById(R.id.facebook_sign_in_button),
        root.findViewById(R.id.vk_sign_in_button));
    // Tags the root with this binding, so DataBindingUtil.getBinding finds it from the view.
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
