/*
 * Wraps the activity_reader layout, whose FrameLayout root is exposed both as the root and as
 * activityContainer. bind does no child lookups, so it fails only on a null view or a root of
 * another type.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ir.callarex.app.R;

public final class ActivityReaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout activityContainer;

  private ActivityReaderBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout activityContainer) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // With no child lookup to fail first, this explicit check makes a null argument throw
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root itself rather than a child, so activityContainer and getRoot() are one object, and
    // a root that is not a FrameLayout throws ClassCastException.
    FrameLayout activityContainer = (FrameLayout) rootView;

    return new ActivityReaderBinding((FrameLayout) rootView, activityContainer);
  }
}
