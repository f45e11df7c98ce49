/*
 * Binds a LinearLayout root to a header TextView, a MaterialButton and a nested RecyclerView.
 * inflate builds the layout and passes its root to bind, which checks the three IDs in order and
 * throws on the first one missing. A binding that is returned holds all three views, with no other
 * state.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/** Typed references for R.layout.item_recycle_horizontal, whose root is a LinearLayout. */
public final class ItemRecycleHorizontalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemRecycleHeaderTitle;

  @NonNull
  public final MaterialButton itemRecycleMoreButton;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Reached only from bind after every lookup has returned a non-null view.
   */
  private ItemRecycleHorizontalBinding(@NonNull LinearLayout rootView,
      @NonNull TextView itemRecycleHeaderTitle,
      @NonNull MaterialButton itemRecycleMoreButton,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.itemRecycleHeaderTitle = itemRecycleHeaderTitle;
    this.itemRecycleMoreButton = itemRecycleMoreButton;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching uses addView after inflation, and a true flag with a null parent throws
   * NullPointerException.
   */
  @NonNull
  public static ItemRecycleHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycle_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The final cast needs a LinearLayout root and throws ClassCastException for any other type.
   */
  @NonNull
  public static ItemRecycleHorizontalBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // If both the more button and the RecyclerView are missing, only the button's ID is reported,
    // since it is checked first.
    missingId: {
      id = R.id.itemRecycle_headerTitle;
      TextView itemRecycleHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemRecycleHeaderTitle == null) {
        break missingId;
      }

      id = R.id.itemRecycle_moreButton;
      MaterialButton itemRecycleMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (itemRecycleMoreButton == null) {
        break missingId;
      }

      // The lookup only finds this view and does not set its adapter or layout manager.
      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ItemRecycleHorizontalBinding((LinearLayout) rootView, itemRecycleHeaderTitle, itemRecycleMoreButton, recyclerView);
    }
    // The resource name of the last ID tried becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
