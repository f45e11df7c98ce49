/*
 * Binds a CardView root to one ImageView and eight TextViews, all required. inflate builds the
 * layout and hands the root to bind. bind checks the nine IDs in a fixed order, stopping at the
 * first view it cannot find and naming it in a NullPointerException. Only when all nine are
 * present does the private constructor run, so every public field of a live instance is non-null.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

/** Typed references for R.layout.item_recycle_catalog, whose root is a CardView. */
public final class ItemRecycleCatalogBinding implements ViewBinding {
  /**
   * getRoot returns this field as a CardView, matching the cast that bind performs.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView catalogListCoverImage;

  @NonNull
  public final TextView catalogListTitleText;

  @NonNull
  public final TextView catalogListAuthorText;

  @NonNull
  public final TextView catalogListFormatText;

  @NonNull
  public final TextView catalogListAccessText;

  @NonNull
  public final TextView catalogListGenreText;

  @NonNull
  public final TextView catalogListRatingText;

  @NonNull
  public final TextView catalogListExcerptText;

  @NonNull
  public final TextView comingSoonBadge;

  /**
   * The arguments come in the same order as bind's lookups, and each has already been null-checked
   * there.
   */
  private ItemRecycleCatalogBinding(@NonNull CardView rootView,
      @NonNull ImageView catalogListCoverImage,
      @NonNull TextView catalogListTitleText,
      @NonNull TextView catalogListAuthorText,
      @NonNull TextView catalogListFormatText,
      @NonNull TextView catalogListAccessText,
      @NonNull TextView catalogListGenreText,
      @NonNull TextView catalogListRatingText,
      @NonNull TextView catalogListExcerptText,
      @NonNull TextView comingSoonBadge) {
    this.rootView = rootView;
    this.catalogListCoverImage = catalogListCoverImage;
    this.catalogListTitleText = catalogListTitleText;
    this.catalogListAuthorText = catalogListAuthorText;
    this.catalogListFormatText = catalogListFormatText;
    this.catalogListAccessText = catalogListAccessText;
    this.catalogListGenreText = catalogListGenreText;
    this.catalogListRatingText = catalogListRatingText;
    this.catalogListExcerptText = catalogListExcerptText;
    this.comingSoonBadge = comingSoonBadge;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the parent lets the inflater create layout params for the CardView, and attaching only
   * happens through addView when attachToParent is true. With a null parent, true makes addView
   * throw NullPointerException.
   */
  @NonNull
  public static ItemRecycleCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycle_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The cast to CardView at the end throws ClassCastException for any other root type, after all
   * nine lookups have passed.
   */
  @NonNull
  public static ItemRecycleCatalogBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Every break leaves id set to the view that failed. If, say, the rating and excerpt views are
    // both missing, the rating ID is reported because it is checked first.
    missingId: {
      id = R.id.catalogList_coverImage;
      ImageView catalogListCoverImage = ViewBindings.findChildViewById(rootView, id);
      if (catalogListCoverImage == null) {
        break missingId;
      }

      id = R.id.catalogList_titleText;
      TextView catalogListTitleText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListTitleText == null) {
        break missingId;
      }

      id = R.id.catalogList_authorText;
      TextView catalogListAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListAuthorText == null) {
        break missingId;
      }

      id = R.id.catalogList_formatText;
      TextView catalogListFormatText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListFormatText == null) {
        break missingId;
      }

      id = R.id.catalogList_accessText;
      TextView catalogListAccessText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListAccessText == null) {
        break missingId;
      }

      id = R.id.catalogList_genreText;
      TextView catalogListGenreText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListGenreText == null) {
        break missingId;
      }

      // The IDs from here on have no underscore, unlike the earlier catalogList_ IDs, while all
      // the field names are camel-cased alike.
      id = R.id.catalogListRatingText;
      TextView catalogListRatingText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListRatingText == null) {
        break missingId;
      }

      id = R.id.catalogListExcerptText;
      TextView catalogListExcerptText = ViewBindings.findChildViewById(rootView, id);
      if (catalogListExcerptText == null) {
        break missingId;
      }

      id = R.id.comingSoonBadge;
      TextView comingSoonBadge = ViewBindings.findChildViewById(rootView, id);
      if (comingSoonBadge == null) {
        break missingId;
      }

      return new ItemRecycleCatalogBinding((CardView) rootView, catalogListCoverImage, catalogListTitleText, catalogListAuthorText, catalogListFormatText, catalogListAccessText, catalogListGenreText, catalogListRatingText, catalogListExcerptText, comingSoonBadge);
    }
    // getResourceName gives the package:type/entry name and throws Resources.NotFoundException for
    // an ID that these resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
