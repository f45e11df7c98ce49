/*
 * Gives typed access to the activity_checkout_info layout: inflate builds the tree and passes its
 * root to bind, which looks up the body, title and toolbar views by ID and throws
 * NullPointerException naming the first one absent, while the root itself fills both rootView and
 * infoRoot.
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

import com.google.android.material.appbar.MaterialToolbar;

import ir.callarex.app.R;

public final class ActivityCheckoutInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView infoBody;

  /**
   * Not a separate view: bind assigns it the root itself, so infoRoot and getRoot() return the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout infoRoot;

  @NonNull
  public final TextView infoTitle;

  @NonNull
  public final MaterialToolbar infoToolbar;

  private ActivityCheckoutInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView infoBody,
      @NonNull LinearLayout infoRoot, @NonNull TextView infoTitle,
      @NonNull MaterialToolbar infoToolbar) {
    this.rootView = rootView;
    this.infoBody = infoBody;
    this.infoRoot = infoRoot;
    this.infoTitle = infoTitle;
    this.infoToolbar = infoToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCheckoutInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCheckoutInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout's own root rather than parent, which is what
    // bind must cast and search; a true attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_checkout_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCheckoutInfoBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.infoBody;
      TextView infoBody = ViewBindings.findChildViewById(rootView, id);
      if (infoBody == null) {
        break missingId;
      }

      // No lookup for infoRoot because findChildViewById searches only below rootView and would
      // never match the root's own ID; the cast throws ClassCastException if the root is not a
      // LinearLayout.
      LinearLayout infoRoot = (LinearLayout) rootView;

      id = R.id.infoTitle;
      TextView infoTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoTitle == null) {
        break missingId;
      }

      id = R.id.infoToolbar;
      MaterialToolbar infoToolbar = ViewBindings.findChildViewById(rootView, id);
      if (infoToolbar == null) {
        break missingId;
      }

      return new ActivityCheckoutInfoBinding((LinearLayout) rootView, infoBody, infoRoot, infoTitle,
          infoToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout missing infoToolbar yields "Missing required view with ID:
    // ir.callarex.app:id/infoToolbar".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
