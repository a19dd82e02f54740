/*
 * Inflates or attaches the routes layout and exposes its tab strip and page pager as typed fields.
 * Both inflate overloads without a component argument fetch DataBindingUtil's default component
 * and forward to their deprecated counterparts. Those hand the fragment_routes layout id to
 * ViewDataBinding.inflateInternal, while bind does the same through ViewDataBinding.bind on an
 * existing view.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.jalmeno.yar.cycleadvisor.R;

public abstract class FragmentRoutesBinding extends ViewDataBinding {
  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Passes the component, root and observed-field count to ViewDataBinding before storing both
   * views, which are final and never reassigned.
   */
  protected FragmentRoutesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabLayout tabLayout, ViewPager2 viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public static FragmentRoutesBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRoutesBinding inflate(LayoutInflater inflater, ViewGroup root,
      boolean attachToRoot, Object component) {
    // The parent and attachToRoot flag pass unchanged into the inflation of
    // R.layout.fragment_routes.
    return ViewDataBinding.<FragmentRoutesBinding>inflateInternal(inflater, R.layout.fragment_routes, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentRoutesBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentRoutesBinding inflate(LayoutInflater inflater, Object component) {
    // A null parent with attachToRoot false leaves the inflated root detached, so the caller must
    // add it to a hierarchy.
    return ViewDataBinding.<FragmentRoutesBinding>inflateInternal(inflater, R.layout.fragment_routes, null, false, component);
  }

  public static FragmentRoutesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentRoutesBinding bind(@NonNull View view, Object component) {
    // The cast relies on view being the root of a fragment_routes layout.
    return (FragmentRoutesBinding)bind(component, view, R.layout.fragment_routes);
  }
}
