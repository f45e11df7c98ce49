/*
 * Wraps a FrameLayout root and its single TypewriterTextView child. inflate builds the layout and
 * calls bind, and bind either returns a binding with a non-null child or throws.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;
import ir.callarex.app.ui.TypewriterTextView;

/**
 * Typed references to the views of the activity_splash layout, resolved once in bind.
 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TypewriterTextView typeText;

  private ActivitySplashBinding(@NonNull FrameLayout rootView,
      @NonNull TypewriterTextView typeText) {
    this.rootView = rootView;
    this.typeText = typeText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With only one view to find, the lookup and the throw sit inline, with no labeled block.
   */
  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id = R.id.typeText;
    TypewriterTextView typeText = ViewBindings.findChildViewById(rootView, id);
    if (typeText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Throws ClassCastException if the root is not a FrameLayout, even when typeText was found.
    return new ActivitySplashBinding((FrameLayout) rootView, typeText);
  }
}
