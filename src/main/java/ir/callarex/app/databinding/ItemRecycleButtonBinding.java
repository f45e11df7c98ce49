/*
 * Wraps a FrameLayout root and the one MaterialButton inside it, both held as final, non-null
 * references. inflate builds the layout and passes its root to bind, which finds the button or
 * throws. Callers that already have an inflated root can call bind directly.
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

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/** Typed references for R.layout.item_recycle_button, whose root is a FrameLayout. */
public final class ItemRecycleButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton catalogListButton;

  private ItemRecycleButtonBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton catalogListButton) {
    this.rootView = rootView;
    this.catalogListButton = catalogListButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, and attachment happens through addView only when asked. A true
   * flag with a null parent therefore throws NullPointerException.
   */
  @NonNull
  public static ItemRecycleButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycle_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecycleButtonBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Even with a single lookup, the labeled block sends a missing button to the shared throwing
    // code below.
    missingId: {
      // The resource ID keeps its underscore while the field name is camel-cased, and this line is
      // the only place the two are tied.
      id = R.id.catalogList_button;
      MaterialButton catalogListButton = ViewBindings.findChildViewById(rootView, id);
      if (catalogListButton == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout and throws ClassCastException otherwise.
      return new ItemRecycleButtonBinding((FrameLayout) rootView, catalogListButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
