/*
 * Typed holder for the item_profile_action layout: a card root with four text views for badge,
 * icon, subtitle and title. inflate creates the tree from the layout and delegates to bind. bind
 * resolves the four IDs in order and returns the binding when all exist. Otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class ItemProfileActionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView actionBadge;

  /**
   * Declared as a TextView, so the layout's actionIcon must be a TextView or a subclass, not an
   * ImageView, or bind fails with a ClassCastException.
   */
  @NonNull
  public final TextView actionIcon;

  @NonNull
  public final TextView actionSubtitle;

  @NonNull
  public final TextView actionTitle;

  private ItemProfileActionBinding(@NonNull MaterialCardView rootView, @NonNull TextView actionBadge,
      @NonNull TextView actionIcon, @NonNull TextView actionSubtitle, @NonNull TextView actionTitle) {
    this.rootView = rootView;
    this.actionBadge = actionBadge;
    this.actionIcon = actionIcon;
    this.actionSubtitle = actionSubtitle;
    this.actionTitle = actionTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds the view by hand; attachToParent true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.item_profile_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileActionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the first missing ID is reported, because the search breaks out at the first null
    // without checking the rest.
    missingId: {
      id = R.id.actionBadge;
      TextView actionBadge = ViewBindings.findChildViewById(rootView, id);
      if (actionBadge == null) {
        break missingId;
      }

      id = R.id.actionIcon;
      TextView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = R.id.actionSubtitle;
      TextView actionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (actionSubtitle == null) {
        break missingId;
      }

      id = R.id.actionTitle;
      TextView actionTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a MaterialCardView.
      return new ItemProfileActionBinding((MaterialCardView) rootView, actionBadge, actionIcon,
          actionSubtitle, actionTitle);
    }
    // id holds the ID of the failed lookup, since each step assigned it just before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
