/*
 * Binds the activity_digital_purchase layout, whose root is a ScrollView, to an ImageView, a
 * TextView and a Button held in final fields; inflate builds the tree and bind finds each view by
 * ID, throwing NullPointerException for the first one absent.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ActivityDigitalPurchaseBinding implements ViewBinding {
  /**
   * Typed as ScrollView rather than LinearLayout, so getRoot returns a ScrollView and bind casts
   * the root to it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView bookCoverView;

  @NonNull
  public final TextView bookTitleView;

  @NonNull
  public final Button purchaseButton;

  private ActivityDigitalPurchaseBinding(@NonNull ScrollView rootView,
      @NonNull ImageView bookCoverView, @NonNull TextView bookTitleView,
      @NonNull Button purchaseButton) {
    this.rootView = rootView;
    this.bookCoverView = bookCoverView;
    this.bookTitleView = bookTitleView;
    this.purchaseButton = purchaseButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDigitalPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDigitalPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the ScrollView itself rather than parent;
    // attachToParent true needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.activity_digital_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDigitalPurchaseBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    missingId: {
      // IDs in this layout use underscores while fields use camel case: book_cover_view fills
      // bookCoverView, so the layout must keep the underscored ID for the lookup to find it.
      id = R.id.book_cover_view;
      ImageView bookCoverView = ViewBindings.findChildViewById(rootView, id);
      if (bookCoverView == null) {
        break missingId;
      }

      id = R.id.book_title_view;
      TextView bookTitleView = ViewBindings.findChildViewById(rootView, id);
      if (bookTitleView == null) {
        break missingId;
      }

      id = R.id.purchase_button;
      Button purchaseButton = ViewBindings.findChildViewById(rootView, id);
      if (purchaseButton == null) {
        break missingId;
      }

      // ClassCastException here if the layout's root is not a ScrollView, even after all three
      // lookups have passed.
      return new ActivityDigitalPurchaseBinding((ScrollView) rootView, bookCoverView, bookTitleView,
          purchaseButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout missing purchase_button yields "Missing required view with ID:
    // ir.callarex.app:id/purchase_button".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
