/*
 * Binds a LinearLayout root to five TextViews looked up by ID, producing an object that holds a
 * non-null reference to each one. inflate builds the layout and then defers to bind. bind walks
 * the IDs in a fixed order and stops at the first absent view, so a partly built binding can never
 * escape. After construction the references never change.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

/** Typed references for R.layout.activity_show_device, whose root is a LinearLayout. */
public final class ActivityShowDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtAppVersion;

  @NonNull
  public final TextView txtDeviceId;

  @NonNull
  public final TextView txtDeviceName;

  @NonNull
  public final TextView txtOsVersion;

  @NonNull
  public final TextView txtPhone;

  /**
   * Reachable only from bind, which guarantees that every argument is non-null.
   */
  private ActivityShowDeviceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtAppVersion,
      @NonNull TextView txtDeviceId,
      @NonNull TextView txtDeviceName,
      @NonNull TextView txtOsVersion,
      @NonNull TextView txtPhone) {
    this.rootView = rootView;
    this.txtAppVersion = txtAppVersion;
    this.txtDeviceId = txtDeviceId;
    this.txtDeviceName = txtDeviceName;
    this.txtOsVersion = txtOsVersion;
    this.txtPhone = txtPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShowDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent is handled here with addView rather than by the inflater, so bind always
   * receives the layout's own root and never the parent. A null parent together with true throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityShowDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_show_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root must be a LinearLayout for the cast before the return; otherwise ClassCastException
   * follows five successful lookups.
   */
  @NonNull
  public static ActivityShowDeviceBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Each assignment to id comes before its lookup, so after a break, id names exactly the view
    // that was not found. For example, a layout lacking only txtOsVersion passes the first three
    // checks and reports txtOsVersion.
    missingId: {
      id = R.id.txtAppVersion;
      TextView txtAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersion == null) {
        break missingId;
      }

      id = R.id.txtDeviceId;
      TextView txtDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceId == null) {
        break missingId;
      }

      id = R.id.txtDeviceName;
      TextView txtDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceName == null) {
        break missingId;
      }

      id = R.id.txtOsVersion;
      TextView txtOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtOsVersion == null) {
        break missingId;
      }

      id = R.id.txtPhone;
      TextView txtPhone = ViewBindings.findChildViewById(rootView, id);
      if (txtPhone == null) {
        break missingId;
      }

      return new ActivityShowDeviceBinding((LinearLayout) rootView, txtAppVersion, txtDeviceId, txtDeviceName, txtOsVersion, txtPhone);
    }
    // The resource name, not the raw int, goes into the message so that the failing ID can be read
    // directly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
