/*
 * Binds the popup_footnote layout. inflate builds it, and bind resolves the footnote TextView and
 * the ib_close ImageButton by ID, throwing with the ID's resource name when either is absent. The
 * RelativeLayout root is exposed twice, through getRoot and through the rlCustomLayout field, and
 * both hold the same object.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class PopupFootnoteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView footnote;

  @NonNull
  public final ImageButton ibClose;

  /**
   * The same instance as rootView, not a separate child.
   */
  @NonNull
  public final RelativeLayout rlCustomLayout;

  private PopupFootnoteBinding(@NonNull RelativeLayout rootView, @NonNull TextView footnote,
      @NonNull ImageButton ibClose, @NonNull RelativeLayout rlCustomLayout) {
    this.rootView = rootView;
    this.footnote = footnote;
    this.ibClose = ibClose;
    this.rlCustomLayout = rlCustomLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupFootnoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupFootnoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_footnote, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupFootnoteBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is not found.
    int id;
    missingId: {
      id = R.id.footnote;
      TextView footnote = ViewBindings.findChildViewById(rootView, id);
      if (footnote == null) {
        break missingId;
      }

      id = R.id.ib_close;
      ImageButton ibClose = ViewBindings.findChildViewById(rootView, id);
      if (ibClose == null) {
        break missingId;
      }

      // Taken from the root rather than searched for, so it cannot trigger the missing-ID
      // exception; a root that is not a RelativeLayout throws ClassCastException instead.
      RelativeLayout rlCustomLayout = (RelativeLayout) rootView;

      return new PopupFootnoteBinding((RelativeLayout) rootView, footnote, ibClose,
          rlCustomLayout);
    }
    // id still holds the ID of footnote or ib_close, whichever check failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
