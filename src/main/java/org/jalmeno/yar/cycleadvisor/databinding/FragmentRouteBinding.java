/*
 * Holds the nine views of the route details screen as final fields: an image, six text views and
 * two buttons, each assigned once by the constructor.
 */
package org.jalmeno.yar.cycleadvisor.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Exposes the route details views from fragment_route as non-null fields.
 */
public abstract class FragmentRouteBinding extends ViewDataBinding {
  @NonNull
  public final ImageView routeImage;

  @NonNull
  public final TextView routeName;

  @NonNull
  public final TextView routeDescription;

  @NonNull
  public final TextView routeBestTimeOfYear;

  @NonNull
  public final TextView routeDifficulty;

  @NonNull
  public final TextView routeLength;

  @NonNull
  public final TextView routeDuration;

  /**
   * In the OsmAnd tests, tapping this makes OsmAnd import the route's GPX and centre the map,
   * while navigateRouteButton makes it navigate the GPX.
   */
  @NonNull
  public final Button showRouteButton;

  @NonNull
  public final Button navigateRouteButton;

  /**
   * Six TextView parameters follow one another, so a swap still compiles and shows a value in the
   * wrong place. The subclass must pass the views in exactly this order.
   */
  protected FragmentRouteBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView routeImage,
      TextView routeName,
      TextView routeDescription,
      TextView routeBestTimeOfYear,
      TextView routeDifficulty,
      TextView routeLength,
      TextView routeDuration,
      Button showRouteButton,
      Button navigateRouteButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.routeImage = routeImage;
    this.routeName = routeName;
    this.routeDescription = routeDescription;
    this.routeBestTimeOfYear = routeBestTimeOfYear;
    this.routeDifficulty = routeDifficulty;
    this.routeLength = routeLength;
    this.routeDuration = routeDuration;
    this.showRouteButton = showRouteButton;
    this.navigateRouteButton = navigateRouteButton;
  }
}
