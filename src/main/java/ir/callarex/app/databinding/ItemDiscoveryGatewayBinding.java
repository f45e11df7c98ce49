/*
 * Wraps the item_discovery_gateway layout, exposing its title, description, icon and a frame
 * layout as typed fields. Callers either inflate the layout through the inflate overloads or pass
 * an existing view to bind, and both paths end in bind. bind checks four IDs in order and builds
 * the binding only when all are found. A missing view aborts with a NullPointerException carrying
 * the resource name of the first absent ID.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ItemDiscoveryGatewayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView gatewayDescription;

  @NonNull
  public final ImageView gatewayIcon;

  /**
   * The lookup result is assigned to this type, so the layout's gatewayOrb must be a FrameLayout
   * or a subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final FrameLayout gatewayOrb;

  @NonNull
  public final TextView gatewayTitle;

  private ItemDiscoveryGatewayBinding(@NonNull LinearLayout rootView,
      @NonNull TextView gatewayDescription, @NonNull ImageView gatewayIcon,
      @NonNull FrameLayout gatewayOrb, @NonNull TextView gatewayTitle) {
    this.rootView = rootView;
    this.gatewayDescription = gatewayDescription;
    this.gatewayIcon = gatewayIcon;
    this.gatewayOrb = gatewayOrb;
    this.gatewayTitle = gatewayTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiscoveryGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiscoveryGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params; attaching with a null
    // parent throws a NullPointerException at the addView call.
    View root = inflater.inflate(R.layout.item_discovery_gateway, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiscoveryGatewayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the ID before its lookup, so the shared failure path after the block knows
    // which view was missing. On success, the method returns from inside the block and never
    // reaches that path.
    missingId: {
      id = R.id.gatewayDescription;
      TextView gatewayDescription = ViewBindings.findChildViewById(rootView, id);
      if (gatewayDescription == null) {
        break missingId;
      }

      id = R.id.gatewayIcon;
      ImageView gatewayIcon = ViewBindings.findChildViewById(rootView, id);
      if (gatewayIcon == null) {
        break missingId;
      }

      id = R.id.gatewayOrb;
      FrameLayout gatewayOrb = ViewBindings.findChildViewById(rootView, id);
      if (gatewayOrb == null) {
        break missingId;
      }

      id = R.id.gatewayTitle;
      TextView gatewayTitle = ViewBindings.findChildViewById(rootView, id);
      if (gatewayTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with another root type fails here even when
      // every child was found.
      return new ItemDiscoveryGatewayBinding((LinearLayout) rootView, gatewayDescription,
          gatewayIcon, gatewayOrb, gatewayTitle);
    }
    // Reached only through a break, with id naming the first view the search did not find.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
