/*
 * Holds typed references to the views of the item_book_review layout so callers avoid repeated
 * lookups. Both inflate overloads build the view tree from that layout and pass it to bind. bind
 * finds each of nine required children by ID and wraps them, with the card root, in one binding,
 * and getRoot returns that card for use as the item view. A missing child stops bind with a
 * NullPointerException naming the resource, so the layout and this class must keep the same IDs
 * and view types.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class ItemBookReviewBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton revealSpoilerButton;

  @NonNull
  public final TextView reviewAdminReply;

  @NonNull
  public final LinearLayout reviewBadges;

  @NonNull
  public final MaterialButton reviewHelpfulButton;

  @NonNull
  public final TextView reviewMeta;

  @NonNull
  public final TextView reviewStars;

  @NonNull
  public final TextView reviewText;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final TextView reviewUser;

  private ItemBookReviewBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton revealSpoilerButton, @NonNull TextView reviewAdminReply,
      @NonNull LinearLayout reviewBadges, @NonNull MaterialButton reviewHelpfulButton,
      @NonNull TextView reviewMeta, @NonNull TextView reviewStars, @NonNull TextView reviewText,
      @NonNull TextView reviewTitle, @NonNull TextView reviewUser) {
    this.rootView = rootView;
    this.revealSpoilerButton = revealSpoilerButton;
    this.reviewAdminReply = reviewAdminReply;
    this.reviewBadges = reviewBadges;
    this.reviewHelpfulButton = reviewHelpfulButton;
    this.reviewMeta = reviewMeta;
    this.reviewStars = reviewStars;
    this.reviewText = reviewText;
    this.reviewTitle = reviewTitle;
    this.reviewUser = reviewUser;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBookReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with no parent, so the root gets no layout params from a container
    // until a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBookReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so the parent only supplies layout params and the view
    // is added by hand below. If attachToParent is true and parent is null, the addView call
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_book_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBookReviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, and each sets id before searching. On the first null, the
    // break leaves id holding that view's ID. Later views are not checked, so only the first
    // missing one is reported.
    missingId: {
      id = R.id.revealSpoilerButton;
      MaterialButton revealSpoilerButton = ViewBindings.findChildViewById(rootView, id);
      if (revealSpoilerButton == null) {
        break missingId;
      }

      id = R.id.reviewAdminReply;
      TextView reviewAdminReply = ViewBindings.findChildViewById(rootView, id);
      if (reviewAdminReply == null) {
        break missingId;
      }

      id = R.id.reviewBadges;
      LinearLayout reviewBadges = ViewBindings.findChildViewById(rootView, id);
      if (reviewBadges == null) {
        break missingId;
      }

      id = R.id.reviewHelpfulButton;
      MaterialButton reviewHelpfulButton = ViewBindings.findChildViewById(rootView, id);
      if (reviewHelpfulButton == null) {
        break missingId;
      }

      id = R.id.reviewMeta;
      TextView reviewMeta = ViewBindings.findChildViewById(rootView, id);
      if (reviewMeta == null) {
        break missingId;
      }

      id = R.id.reviewStars;
      TextView reviewStars = ViewBindings.findChildViewById(rootView, id);
      if (reviewStars == null) {
        break missingId;
      }

      id = R.id.reviewText;
      TextView reviewText = ViewBindings.findChildViewById(rootView, id);
      if (reviewText == null) {
        break missingId;
      }

      id = R.id.reviewTitle;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.reviewUser;
      TextView reviewUser = ViewBindings.findChildViewById(rootView, id);
      if (reviewUser == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned a view; returning here skips the failure path
      // after the block.
      return new ItemBookReviewBinding((MaterialCardView) rootView, revealSpoilerButton,
          reviewAdminReply, reviewBadges, reviewHelpfulButton, reviewMeta, reviewStars, reviewText,
          reviewTitle, reviewUser);
    }
    // Turns the numeric ID into its full resource name, in the form package:type/entry, so the
    // message names the absent view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
