/*
 * Binds the item_recycle_book layout, a card with a cover image, title and author text, a progress
 * bar with its text, and an action button. inflate creates the tree and calls bind. bind resolves
 * six child IDs in order and treats the root itself as the card field. A missing child throws a
 * NullPointerException naming the first absent ID, and a root that is not a MaterialCardView fails
 * on the cast.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.callarex.app.R;

public final class ItemRecycleBookBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView bookshelfAuthorText;

  /**
   * Same object as rootView, because bind assigns the root to both, so changes through either
   * field affect one card.
   */
  @NonNull
  public final MaterialCardView bookshelfCardView;

  @NonNull
  public final ImageView bookshelfCoverImage;

  @NonNull
  public final LinearProgressIndicator bookshelfProgressIndicator;

  @NonNull
  public final TextView bookshelfProgressText;

  @NonNull
  public final MaterialButton bookshelfReadingAction;

  @NonNull
  public final TextView bookshelfTitleText;

  private ItemRecycleBookBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView bookshelfAuthorText, @NonNull MaterialCardView bookshelfCardView,
      @NonNull ImageView bookshelfCoverImage,
      @NonNull LinearProgressIndicator bookshelfProgressIndicator,
      @NonNull TextView bookshelfProgressText, @NonNull MaterialButton bookshelfReadingAction,
      @NonNull TextView bookshelfTitleText) {
    this.rootView = rootView;
    this.bookshelfAuthorText = bookshelfAuthorText;
    this.bookshelfCardView = bookshelfCardView;
    this.bookshelfCoverImage = bookshelfCoverImage;
    this.bookshelfProgressIndicator = bookshelfProgressIndicator;
    this.bookshelfProgressText = bookshelfProgressText;
    this.bookshelfReadingAction = bookshelfReadingAction;
    this.bookshelfTitleText = bookshelfTitleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecycleBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the view by hand when asked; attachToParent true with a null
    // parent throws at addView.
    View root = inflater.inflate(R.layout.item_recycle_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecycleBookBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.bookshelf_authorText;
      TextView bookshelfAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfAuthorText == null) {
        break missingId;
      }

      // No lookup here, because the card ID belongs to the root and findChildViewById searches
      // only the root's descendants. The root is taken directly and id is left unchanged, which is
      // harmless since this step cannot fail.
      MaterialCardView bookshelfCardView = (MaterialCardView) rootView;

      id = R.id.bookshelf_coverImage;
      ImageView bookshelfCoverImage = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfCoverImage == null) {
        break missingId;
      }

      id = R.id.bookshelf_progressIndicator;
      // The lookup result is assigned to LinearProgressIndicator, so the layout must use that
      // Material type here, or bind fails with a ClassCastException.
      LinearProgressIndicator bookshelfProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfProgressIndicator == null) {
        break missingId;
      }

      id = R.id.bookshelf_progressText;
      TextView bookshelfProgressText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfProgressText == null) {
        break missingId;
      }

      id = R.id.bookshelf_readingAction;
      MaterialButton bookshelfReadingAction = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfReadingAction == null) {
        break missingId;
      }

      id = R.id.bookshelf_titleText;
      TextView bookshelfTitleText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfTitleText == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root is passed twice, once as rootView
      // and once as the card field.
      return new ItemRecycleBookBinding((MaterialCardView) rootView, bookshelfAuthorText,
          bookshelfCardView, bookshelfCoverImage, bookshelfProgressIndicator, bookshelfProgressText,
          bookshelfReadingAction, bookshelfTitleText);
    }
    // id names the view whose lookup returned null, because the root step never changes it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
