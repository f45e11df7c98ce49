/*
 * Gives typed access to the reader screen's views: a FrameLayout root holding a fragment container
 * and a Compose overlay. Both inflate overloads end in bind, which looks up the two children once,
 * so callers read the fields instead of searching by id.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class FragmentReaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentReaderContainer;

  @NonNull
  public final ComposeView overlay;

  private FragmentReaderBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragmentReaderContainer, @NonNull ComposeView overlay) {
    this.rootView = rootView;
    this.fragmentReaderContainer = fragmentReaderContainer;
    this.overlay = overlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always off here, so parent only supplies layout parameters and the addView
    // below attaches when asked; attachToParent true with a null parent fails at that addView.
    View root = inflater.inflate(R.layout.fragment_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReaderBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so breaking out leaves it on the first missing view; the code
    // after the block names that view in the exception.
    missingId: {
      id = R.id.fragment_reader_container;
      FragmentContainerView fragmentReaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentReaderContainer == null) {
        break missingId;
      }

      id = R.id.overlay;
      ComposeView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException.
      return new FragmentReaderBinding((FrameLayout) rootView, fragmentReaderContainer, overlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
