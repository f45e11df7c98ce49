/*
 * Binds an author spotlight item: a LinearLayout root with a name text, a portrait image and a
 * MaterialCardView ring. bind looks up the three children in the order name, portrait, ring and
 * throws a NullPointerException naming the first absent one, so a returned binding always has all
 * three set.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class ItemAuthorSpotlightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView authorName;

  @NonNull
  public final ImageView authorPortrait;

  @NonNull
  public final MaterialCardView authorRing;

  private ItemAuthorSpotlightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView authorName, @NonNull ImageView authorPortrait,
      @NonNull MaterialCardView authorRing) {
    this.rootView = rootView;
    this.authorName = authorName;
    this.authorPortrait = authorPortrait;
    this.authorRing = authorRing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAuthorSpotlightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAuthorSpotlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters because attachment is off; the manual addView that
    // follows attaches on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_author_spotlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAuthorSpotlightBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each search lets the break carry the failing id out; if the portrait is
    // missing, id is R.id.authorPortrait and the ring is never searched.
    missingId: {
      id = R.id.authorName;
      TextView authorName = ViewBindings.findChildViewById(rootView, id);
      if (authorName == null) {
        break missingId;
      }

      id = R.id.authorPortrait;
      ImageView authorPortrait = ViewBindings.findChildViewById(rootView, id);
      if (authorPortrait == null) {
        break missingId;
      }

      id = R.id.authorRing;
      MaterialCardView authorRing = ViewBindings.findChildViewById(rootView, id);
      if (authorRing == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ItemAuthorSpotlightBinding((LinearLayout) rootView, authorName, authorPortrait,
          authorRing);
    }
    // Turns the failing id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
