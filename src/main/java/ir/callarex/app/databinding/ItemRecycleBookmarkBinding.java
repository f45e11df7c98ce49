/*
 * Typed holder for the item_recycle_bookmark layout under a constraint-layout root, with chapter,
 * progression and timestamp texts plus an overflow image. inflate builds the tree and calls bind.
 * bind resolves four child IDs in order and reuses the root as the bookmarkItem field. The first
 * missing ID aborts with a NullPointerException naming it.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ItemRecycleBookmarkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView bookmarkChapter;

  /**
   * Same object as rootView, because bind assigns the root to both fields.
   */
  @NonNull
  public final ConstraintLayout bookmarkItem;

  @NonNull
  public final TextView bookmarkProgression;

  @NonNull
  public final TextView bookmarkTimestamp;

  /**
   * Found by the ID overflow, without the bookmark_ prefix the other views use.
   */
  @NonNull
  public final ImageView overflow;

  private ItemRecycleBookmarkBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView bookmarkChapter, @NonNull ConstraintLayout bookmarkItem,
      @NonNull TextView bookmarkProgression, @NonNull TextView bookmarkTimestamp,
      @NonNull ImageView overflow) {
    this.rootView = rootView;
    this.bookmarkChapter = bookmarkChapter;
    this.bookmarkItem = bookmarkItem;
    this.bookmarkProgression = bookmarkProgression;
    this.bookmarkTimestamp = bookmarkTimestamp;
    this.overflow = overflow;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleBookmarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecycleBookmarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params; a true attach flag with a null parent
    // throws at addView below.
    View root = inflater.inflate(R.layout.item_recycle_bookmark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecycleBookmarkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.bookmark_chapter;
      TextView bookmarkChapter = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkChapter == null) {
        break missingId;
      }

      // Taken from the root without a lookup, because findChildViewById searches only descendants.
      // The cast fails with a ClassCastException if the layout root is not a ConstraintLayout.
      ConstraintLayout bookmarkItem = (ConstraintLayout) rootView;

      id = R.id.bookmark_progression;
      TextView bookmarkProgression = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkProgression == null) {
        break missingId;
      }

      id = R.id.bookmark_timestamp;
      TextView bookmarkTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkTimestamp == null) {
        break missingId;
      }

      // An ImageView or subclass is required here, since the lookup result is assigned to that
      // type.
      id = R.id.overflow;
      ImageView overflow = ViewBindings.findChildViewById(rootView, id);
      if (overflow == null) {
        break missingId;
      }

      return new ItemRecycleBookmarkBinding((ConstraintLayout) rootView, bookmarkChapter,
          bookmarkItem, bookmarkProgression, bookmarkTimestamp, overflow);
    }
    // id holds the ID of the lookup that returned null, because the root step before does not
    // change it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
