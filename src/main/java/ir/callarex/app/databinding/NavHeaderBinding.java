/*
 * Holds typed references to the nav_header layout's title and subtitle TextViews under its
 * LinearLayout root. inflate creates the tree and passes it to bind, which resolves both children
 * by ID or throws, then calls the private constructor.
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

public final class NavHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView navHeaderSubtitle;

  @NonNull
  public final TextView navHeaderTitle;

  private NavHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView navHeaderSubtitle,
      @NonNull TextView navHeaderTitle) {
    this.rootView = rootView;
    this.navHeaderSubtitle = navHeaderSubtitle;
    this.navHeaderTitle = navHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so LayoutInflater returns the layout's own root; the parent, if
    // given, only supplies layout params.
    View root = inflater.inflate(R.layout.nav_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is not found.
    int id;
    missingId: {
      // The subtitle is checked before the title, so when both are missing the exception names
      // navHeaderSubtitle.
      id = R.id.navHeaderSubtitle;
      TextView navHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.navHeaderTitle;
      TextView navHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (navHeaderTitle == null) {
        break missingId;
      }

      // Casting fails with ClassCastException if the bound view is not a LinearLayout.
      return new NavHeaderBinding((LinearLayout) rootView, navHeaderSubtitle, navHeaderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
