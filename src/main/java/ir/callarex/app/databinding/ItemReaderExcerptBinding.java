/*
 * Gives typed access to an excerpt card from the item_reader_excerpt layout: chapter, meta and
 * body text plus an overflow image button. The layout IDs use underscores while the fields use
 * camel case, so the mapping between them appears only in bind. inflate builds the tree and calls
 * bind. bind checks the four IDs in order and returns the binding, or throws a
 * NullPointerException naming the first missing ID.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class ItemReaderExcerptBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView readerExcerptChapter;

  @NonNull
  public final TextView readerExcerptMeta;

  /**
   * Must be an ImageButton or a subclass in the layout, since the lookup result is assigned to
   * this type.
   */
  @NonNull
  public final ImageButton readerExcerptOverflow;

  @NonNull
  public final TextView readerExcerptText;

  private ItemReaderExcerptBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView readerExcerptChapter, @NonNull TextView readerExcerptMeta,
      @NonNull ImageButton readerExcerptOverflow, @NonNull TextView readerExcerptText) {
    this.rootView = rootView;
    this.readerExcerptChapter = readerExcerptChapter;
    this.readerExcerptMeta = readerExcerptMeta;
    this.readerExcerptOverflow = readerExcerptOverflow;
    this.readerExcerptText = readerExcerptText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReaderExcerptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReaderExcerptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here; attaching happens below, and a true
    // flag with a null parent throws there.
    View root = inflater.inflate(R.layout.item_reader_excerpt, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReaderExcerptBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Field names differ from the layout IDs, for example readerExcerptChapter is found by
    // reader_excerpt_chapter, so renaming an ID in the layout must be matched here.
    missingId: {
      id = R.id.reader_excerpt_chapter;
      TextView readerExcerptChapter = ViewBindings.findChildViewById(rootView, id);
      if (readerExcerptChapter == null) {
        break missingId;
      }

      id = R.id.reader_excerpt_meta;
      TextView readerExcerptMeta = ViewBindings.findChildViewById(rootView, id);
      if (readerExcerptMeta == null) {
        break missingId;
      }

      id = R.id.reader_excerpt_overflow;
      ImageButton readerExcerptOverflow = ViewBindings.findChildViewById(rootView, id);
      if (readerExcerptOverflow == null) {
        break missingId;
      }

      id = R.id.reader_excerpt_text;
      TextView readerExcerptText = ViewBindings.findChildViewById(rootView, id);
      if (readerExcerptText == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root must be a MaterialCardView for the
      // cast to pass.
      return new ItemReaderExcerptBinding((MaterialCardView) rootView, readerExcerptChapter,
          readerExcerptMeta, readerExcerptOverflow, readerExcerptText);
    }
    // The message carries the resource name of the ID stored by the last step that ran.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
