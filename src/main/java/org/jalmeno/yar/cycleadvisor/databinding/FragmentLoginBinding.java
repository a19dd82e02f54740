/*
 * Holds the login screen's seven views as final fields: two text inputs, an error text view and
 * four buttons, each assigned once by the constructor.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Exposes the login form's fields and sign-in buttons from fragment_login as non-null fields.
 */
public abstract class FragmentLoginBinding extends ViewDataBinding {
  @NonNull
  public final EditText emailField;

  @NonNull
  public final EditText passwordField;

  @NonNull
  public final TextView errorMessage;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final Button googleSignInButton;

  @NonNull
  public final Button facebookSignInButton;

  @NonNull
  public final Button vkSignInButton;

  /**
   * Four parameters are Buttons and two are EditTexts, so swapped arguments still compile and bind
   * the wrong view. A subclass must pass the views in exactly this order, while the component and
   * field count go to ViewDataBinding unchanged.
   */
  protected FragmentLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText emailField,
      EditText passwordField,
      TextView errorMessage,
      Button buttonLogin,
      Button googleSignInButton,
      Button facebookSignInButton,
      Button vkSignInButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emailField = emailField;
    this.passwordField = passwordField;
    this.errorMessage = errorMessage;
    this.buttonLogin = buttonLogin;
    this.googleSignInButton = googleSignInButton;
    this.facebookSignInButton = facebookSignInButton;
    this.vkSignInButton = vkSignInButton;
  }
}
