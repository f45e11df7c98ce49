/*
 * Gives non-null access to a LinearLayout root containing an ImageView and five TextViews. inflate
 * builds the layout and then calls bind. bind looks up the six IDs in a fixed order and constructs
 * the binding only when every one is found; otherwise it names the first missing ID in a
 * NullPointerException. The public fields are final, so a binding always points at the views it
 * was built with.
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

import ir.callarex.app.R;

/** Typed references for R.layout.item_showcase_publication, whose root is a LinearLayout. */
public final class ItemShowcasePublicationBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a LinearLayout, the type bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView showcaseBookCover;

  @NonNull
  public final TextView showcaseBookTitle;

  @NonNull
  public final TextView showcaseBookAuthor;

  @NonNull
  public final TextView showcaseBookStars;

  @NonNull
  public final TextView showcaseBookVotes;

  @NonNull
  public final TextView comingSoonBadge;

  /**
   * The parameter order matches bind's lookups, and each value has passed a null check there.
   */
  private ItemShowcasePublicationBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView showcaseBookCover,
      @NonNull TextView showcaseBookTitle,
      @NonNull TextView showcaseBookAuthor,
      @NonNull TextView showcaseBookStars,
      @NonNull TextView showcaseBookVotes,
      @NonNull TextView comingSoonBadge) {
    this.rootView = rootView;
    this.showcaseBookCover = showcaseBookCover;
    this.showcaseBookTitle = showcaseBookTitle;
    this.showcaseBookAuthor = showcaseBookAuthor;
    this.showcaseBookStars = showcaseBookStars;
    this.showcaseBookVotes = showcaseBookVotes;
    this.comingSoonBadge = comingSoonBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShowcasePublicationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater only for layout params, and it is attached with addView
   * when attachToParent is true. A true flag with a null parent throws NullPointerException.
   */
  @NonNull
  public static ItemShowcasePublicationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_showcase_publication, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups search below rootView, and the cast at the end throws ClassCastException unless the
   * root is a LinearLayout.
   */
  @NonNull
  public static ItemShowcasePublicationBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // id always holds the ID being tried, so a break reports that one. If the stars and votes
    // views are both missing, only the stars ID appears in the message.
    missingId: {
      id = R.id.showcaseBookCover;
      ImageView showcaseBookCover = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBookCover == null) {
        break missingId;
      }

      id = R.id.showcaseBookTitle;
      TextView showcaseBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBookTitle == null) {
        break missingId;
      }

      id = R.id.showcaseBookAuthor;
      TextView showcaseBookAuthor = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBookAuthor == null) {
        break missingId;
      }

      id = R.id.showcaseBookStars;
      TextView showcaseBookStars = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBookStars == null) {
        break missingId;
      }

      id = R.id.showcaseBookVotes;
      TextView showcaseBookVotes = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBookVotes == null) {
        break missingId;
      }

      // This is the same R.id constant that ItemRecycleCatalogBinding looks up, and each search is
      // confined to its own root.
      id = R.id.comingSoonBadge;
      TextView comingSoonBadge = ViewBindings.findChildViewById(rootView, id);
      if (comingSoonBadge == null) {
        break missingId;
      }

      return new ItemShowcasePublicationBinding((LinearLayout) rootView, showcaseBookCover, showcaseBookTitle, showcaseBookAuthor, showcaseBookStars, showcaseBookVotes, comingSoonBadge);
    }
    // getResourceName turns the int into a package:type/entry name and throws
    // Resources.NotFoundException if the ID is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
