/*
 * Binds the about screen's layout to typed fields. inflate builds the view tree and hands it to
 * bind, which looks up the container and the toolbar by ID and throws with the missing view's
 * resource name if either is absent. The LinearLayout root is kept so getRoot can return it.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import ir.callarex.app.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout aboutContainer;

  @NonNull
  public final MaterialToolbar aboutToolbar;

  private ActivityAboutBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout aboutContainer, @NonNull MaterialToolbar aboutToolbar) {
    this.rootView = rootView;
    this.aboutContainer = aboutContainer;
    this.aboutToolbar = aboutToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so that the returned view is the layout's own root rather
   * than the parent, while the parent still supplies layout params. The view is added by hand only
   * when asked, so parent must be non-null whenever attachToParent is true.
   */
  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out and is reported by its resource name.
    int id;
    missingId: {
      id = R.id.aboutContainer;
      FrameLayout aboutContainer = ViewBindings.findChildViewById(rootView, id);
      if (aboutContainer == null) {
        break missingId;
      }

      id = R.id.aboutToolbar;
      MaterialToolbar aboutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (aboutToolbar == null) {
        break missingId;
      }

      // The root passed in must itself be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutContainer, aboutToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
