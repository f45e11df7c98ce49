/*
 * Gives typed access to the three required children of the item_device layout under a
 * linear-layout root. inflate builds the tree and passes it to bind. bind looks up the delete
 * button and the two text views by ID in order. It either returns a binding or throws a
 * NullPointerException naming the first ID it could not find.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView deviceDate;

  @NonNull
  public final TextView deviceName;

  private ItemDeviceBinding(@NonNull LinearLayout rootView, @NonNull ImageButton deleteButton,
      @NonNull TextView deviceDate, @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.deviceDate = deviceDate;
    this.deviceName = deviceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container layout params until a caller adds
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      // The inflater was told not to attach, so adding happens here; a true flag with a null
      // parent throws at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.deviceDate;
      TextView deviceDate = ViewBindings.findChildViewById(rootView, id);
      if (deviceDate == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // Casting the root means the layout's top view must be a LinearLayout, or this throws a
      // ClassCastException.
      return new ItemDeviceBinding((LinearLayout) rootView, deleteButton, deviceDate, deviceName);
    }
    // id still holds the ID assigned just before the lookup that failed, because each step sets it
    // before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
