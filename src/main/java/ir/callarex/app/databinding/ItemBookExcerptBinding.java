/*
 * Binds a book excerpt card whose root is a MaterialCardView, with a like button and four texts
 * for meta, official badge, owner and excerpt body. bind resolves the five children in the order
 * like button, meta, badge, owner, text; the first missing one ends binding with a
 * NullPointerException that names it. Both inflate overloads finish through bind, so the private
 * constructor only ever receives checked, non-null views.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class ItemBookExcerptBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton excerptLikeButton;

  @NonNull
  public final TextView excerptMeta;

  @NonNull
  public final TextView excerptOfficialBadge;

  @NonNull
  public final TextView excerptOwner;

  @NonNull
  public final TextView excerptText;

  private ItemBookExcerptBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton excerptLikeButton, @NonNull TextView excerptMeta,
      @NonNull TextView excerptOfficialBadge, @NonNull TextView excerptOwner,
      @NonNull TextView excerptText) {
    this.rootView = rootView;
    this.excerptLikeButton = excerptLikeButton;
    this.excerptMeta = excerptMeta;
    this.excerptOfficialBadge = excerptOfficialBadge;
    this.excerptOwner = excerptOwner;
    this.excerptText = excerptText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookExcerptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookExcerptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, letting parent contribute layout parameters only;
    // attachToParent then triggers an explicit addView, which fails if parent is null.
    View root = inflater.inflate(R.layout.item_book_excerpt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookExcerptBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the view being searched so a break reports it; for example, with the badge absent,
    // the button and meta resolve, id becomes R.id.excerptOfficialBadge and the owner and text
    // lookups are skipped.
    missingId: {
      id = R.id.excerptLikeButton;
      // The generic result is cast on assignment, so a view with this id that is not a
      // MaterialButton throws ClassCastException here.
      MaterialButton excerptLikeButton = ViewBindings.findChildViewById(rootView, id);
      if (excerptLikeButton == null) {
        break missingId;
      }

      id = R.id.excerptMeta;
      TextView excerptMeta = ViewBindings.findChildViewById(rootView, id);
      if (excerptMeta == null) {
        break missingId;
      }

      id = R.id.excerptOfficialBadge;
      TextView excerptOfficialBadge = ViewBindings.findChildViewById(rootView, id);
      if (excerptOfficialBadge == null) {
        break missingId;
      }

      id = R.id.excerptOwner;
      TextView excerptOwner = ViewBindings.findChildViewById(rootView, id);
      if (excerptOwner == null) {
        break missingId;
      }

      id = R.id.excerptText;
      TextView excerptText = ViewBindings.findChildViewById(rootView, id);
      if (excerptText == null) {
        break missingId;
      }

      // The root must be a MaterialCardView or this cast throws ClassCastException.
      return new ItemBookExcerptBinding((MaterialCardView) rootView, excerptLikeButton, excerptMeta,
          excerptOfficialBadge, excerptOwner, excerptText);
    }
    // Maps the failing id to its resource name so the message identifies the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
