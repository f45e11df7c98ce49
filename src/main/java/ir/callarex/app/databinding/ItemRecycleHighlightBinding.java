/*
 * Gives typed access to a LinearLayout root holding three TextViews and one ImageView. inflate
 * builds the layout and defers to bind. bind resolves the four children in order and either
 * returns a binding with all of them or throws on the first one missing. The references are final
 * and are set once.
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

/** Typed references for R.layout.item_recycle_highlight, whose root is a LinearLayout. */
public final class ItemRecycleHighlightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView highlightChapter;

  @NonNull
  public final TextView highlightText;

  @NonNull
  public final TextView highlightTimeStamp;

  @NonNull
  public final ImageView highlightOverflow;

  /**
   * Private, so every instance comes through bind with arguments that have been checked for null.
   */
  private ItemRecycleHighlightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView highlightChapter,
      @NonNull TextView highlightText,
      @NonNull TextView highlightTimeStamp,
      @NonNull ImageView highlightOverflow) {
    this.rootView = rootView;
    this.highlightChapter = highlightChapter;
    this.highlightText = highlightText;
    this.highlightTimeStamp = highlightTimeStamp;
    this.highlightOverflow = highlightOverflow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecycleHighlightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, the root is added to the parent with addView after inflation, and
   * a null parent then throws NullPointerException.
   */
  @NonNull
  public static ItemRecycleHighlightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recycle_highlight, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a LinearLayout passes the lookups but fails the cast with
   * ClassCastException.
   */
  @NonNull
  public static ItemRecycleHighlightBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Because id is set before each lookup, the code after the block knows which view was absent.
    // If only highlight_overflow is missing, three checks pass and the fourth ID is reported.
    missingId: {
      // Snake-case IDs here map to camel-case fields, so highlight_time_stamp becomes
      // highlightTimeStamp.
      id = R.id.highlight_chapter;
      TextView highlightChapter = ViewBindings.findChildViewById(rootView, id);
      if (highlightChapter == null) {
        break missingId;
      }

      id = R.id.highlight_text;
      TextView highlightText = ViewBindings.findChildViewById(rootView, id);
      if (highlightText == null) {
        break missingId;
      }

      id = R.id.highlight_time_stamp;
      TextView highlightTimeStamp = ViewBindings.findChildViewById(rootView, id);
      if (highlightTimeStamp == null) {
        break missingId;
      }

      id = R.id.highlight_overflow;
      ImageView highlightOverflow = ViewBindings.findChildViewById(rootView, id);
      if (highlightOverflow == null) {
        break missingId;
      }

      return new ItemRecycleHighlightBinding((LinearLayout) rootView, highlightChapter, highlightText, highlightTimeStamp, highlightOverflow);
    }
    // The ID is turned back into its resource name so that the message names the view rather than
    // an int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
