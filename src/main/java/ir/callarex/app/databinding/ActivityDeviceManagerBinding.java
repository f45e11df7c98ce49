/*
 * Binds the activity_device_manager layout, a LinearLayout root holding a RecyclerView and a
 * ProgressBar, to typed fields; inflate creates the tree and bind fills the fields, failing with
 * NullPointerException if either ID is absent under the root.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ActivityDeviceManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the androidx RecyclerView; a view of another class under this ID makes the assignment
   * in bind throw ClassCastException.
   */
  @NonNull
  public final RecyclerView deviceRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityDeviceManagerBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView deviceRecyclerView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.deviceRecyclerView = deviceRecyclerView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the layout's root, not parent; attachToParent true
    // needs a non-null parent since addView is called on it.
    View root = inflater.inflate(R.layout.activity_device_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceManagerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.deviceRecyclerView;
      RecyclerView deviceRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (deviceRecyclerView == null) {
        break missingId;
      }

      // Checked after deviceRecyclerView, so if both are absent only deviceRecyclerView is named
      // in the exception.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout root is not a LinearLayout; the two
      // views follow the constructor's parameter order.
      return new ActivityDeviceManagerBinding((LinearLayout) rootView, deviceRecyclerView,
          progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
