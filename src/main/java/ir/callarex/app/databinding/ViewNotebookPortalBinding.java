/*
 * Wraps the view_notebook_portal layout and exposes only its LinearLayout root through getRoot.
 * bind looks up no children, so it fails only on a null view or one that is not a LinearLayout.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ir.callarex.app.R;

public final class ViewNotebookPortalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewNotebookPortalBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNotebookPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNotebookPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below when requested and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_notebook_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNotebookPortalBinding bind(@NonNull View rootView) {
    // Checked explicitly because the cast alone would accept null and store it as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewNotebookPortalBinding((LinearLayout) rootView);
  }
}
