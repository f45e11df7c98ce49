/*
 * Wraps the item_showcase_section layout in typed references. inflate builds the view tree from
 * the layout resource and hands it to bind, which looks up seven required children by ID and only
 * then constructs the holder. Callers can also call bind directly on a tree they inflated
 * themselves. Every field is final and set once in the private constructor, so a holder stays tied
 * to one tree. getRoot returns the outer LinearLayout for placing on screen.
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

import ir.callarex.app.R;
import ir.callarex.app.catalogs.CatalogBannerImageView;

public final class ItemShowcaseSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout showcaseBanner;

  @NonNull
  public final CatalogBannerImageView showcaseBannerImage;

  @NonNull
  public final TextView showcaseBannerTitle;

  @NonNull
  public final TextView showcaseEmpty;

  @NonNull
  public final RecyclerView showcasePublications;

  @NonNull
  public final TextView showcaseSectionDirection;

  @NonNull
  public final TextView showcaseSectionTitle;

  private ItemShowcaseSectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout showcaseBanner, @NonNull CatalogBannerImageView showcaseBannerImage,
      @NonNull TextView showcaseBannerTitle, @NonNull TextView showcaseEmpty,
      @NonNull RecyclerView showcasePublications, @NonNull TextView showcaseSectionDirection,
      @NonNull TextView showcaseSectionTitle) {
    this.rootView = rootView;
    this.showcaseBanner = showcaseBanner;
    this.showcaseBannerImage = showcaseBannerImage;
    this.showcaseBannerTitle = showcaseBannerTitle;
    this.showcaseEmpty = showcaseEmpty;
    this.showcasePublications = showcasePublications;
    this.showcaseSectionDirection = showcaseSectionDirection;
    this.showcaseSectionTitle = showcaseSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemShowcaseSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemShowcaseSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so layout params are produced for the root. With attachToRoot
    // false, LayoutInflater returns the layout's own root rather than the parent, which is what
    // bind expects.
    View root = inflater.inflate(R.layout.item_showcase_section, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemShowcaseSectionBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is not found.
    int id;
    missingId: {
      // Each lookup stores its ID in id before searching, so a failed check leaves exactly that ID
      // behind. For example, if showcaseEmpty is absent, the first three checks pass, id is
      // R.id.showcaseEmpty, and the error names that view.
      id = R.id.showcaseBanner;
      LinearLayout showcaseBanner = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBanner == null) {
        break missingId;
      }

      id = R.id.showcaseBannerImage;
      CatalogBannerImageView showcaseBannerImage = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBannerImage == null) {
        break missingId;
      }

      id = R.id.showcaseBannerTitle;
      TextView showcaseBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (showcaseBannerTitle == null) {
        break missingId;
      }

      id = R.id.showcaseEmpty;
      TextView showcaseEmpty = ViewBindings.findChildViewById(rootView, id);
      if (showcaseEmpty == null) {
        break missingId;
      }

      id = R.id.showcasePublications;
      RecyclerView showcasePublications = ViewBindings.findChildViewById(rootView, id);
      if (showcasePublications == null) {
        break missingId;
      }

      id = R.id.showcaseSectionDirection;
      TextView showcaseSectionDirection = ViewBindings.findChildViewById(rootView, id);
      if (showcaseSectionDirection == null) {
        break missingId;
      }

      id = R.id.showcaseSectionTitle;
      TextView showcaseSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (showcaseSectionTitle == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ItemShowcaseSectionBinding((LinearLayout) rootView, showcaseBanner,
          showcaseBannerImage, showcaseBannerTitle, showcaseEmpty, showcasePublications,
          showcaseSectionDirection, showcaseSectionTitle);
    }
    // Reached only through a break; turns the numeric ID into its resource name for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
