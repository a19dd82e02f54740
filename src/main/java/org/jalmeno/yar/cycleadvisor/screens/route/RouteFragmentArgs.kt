/*
 * Carries the route screen's two arguments, a route id and a title, and converts them to and from
 * a Bundle or a SavedStateHandle under the keys "routeId" and "title". Both to-methods always
 * write both keys. Both from-methods require both keys and reject a null value with
 * IllegalArgumentException instead of falling back to a default. The key strings must therefore
 * match in every direction.
 */
package org.jalmeno.yar.cycleadvisor.screens.route

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class RouteFragmentArgs(
  val routeId: Long,
  val title: String
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("routeId", this.routeId)
    result.putString("title", this.title)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("routeId", this.routeId)
    result.set("title", this.title)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): RouteFragmentArgs {
      // The class loader is set on the bundle before any value is read from it.
      bundle.setClassLoader(RouteFragmentArgs::class.java.classLoader)
      val __routeId : Long
      if (bundle.containsKey("routeId")) {
        // getLong yields a primitive, so checking that the key is present is enough here.
        __routeId = bundle.getLong("routeId")
      } else {
        throw IllegalArgumentException("Required argument \"routeId\" is missing and does not have an android:defaultValue")
      }
      val __title : String?
      if (bundle.containsKey("title")) {
        __title = bundle.getString("title")
        if (__title == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      return RouteFragmentArgs(__routeId, __title)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): RouteFragmentArgs {
      val __routeId : Long?
      if (savedStateHandle.contains("routeId")) {
        // A SavedStateHandle can hold an explicit null under a present key, so the id is read as
        // nullable and a null is rejected below.
        __routeId = savedStateHandle["routeId"]
        if (__routeId == null) {
          throw IllegalArgumentException("Argument \"routeId\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"routeId\" is missing and does not have an android:defaultValue")
      }
      val __title : String?
      if (savedStateHandle.contains("title")) {
        __title = savedStateHandle["title"]
        if (__title == null) {
          throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
      }
      return RouteFragmentArgs(__routeId, __title)
    }
  }
}
