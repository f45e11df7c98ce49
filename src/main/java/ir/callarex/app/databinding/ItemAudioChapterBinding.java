/*
 * Holds the views of one audio chapter row: a LinearLayout root with an action button, meta and
 * title texts, a linear progress indicator and a delete ImageButton. The single-argument inflate
 * produces a detached row, while the three-argument one lets a parent supply layout parameters and
 * optionally attaches the row. bind finds all five children once and throws a NullPointerException
 * naming the first missing one.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.callarex.app.R;

public final class ItemAudioChapterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton chapterActionButton;

  @NonNull
  public final TextView chapterRowMeta;

  @NonNull
  public final LinearProgressIndicator chapterRowProgress;

  @NonNull
  public final TextView chapterRowTitle;

  @NonNull
  public final ImageButton deleteChapterButton;

  /**
   * Private, so every instance comes from bind, which passes only views it has already checked for
   * null.
   */
  private ItemAudioChapterBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton chapterActionButton, @NonNull TextView chapterRowMeta,
      @NonNull LinearProgressIndicator chapterRowProgress, @NonNull TextView chapterRowTitle,
      @NonNull ImageButton deleteChapterButton) {
    this.rootView = rootView;
    this.chapterActionButton = chapterActionButton;
    this.chapterRowMeta = chapterRowMeta;
    this.chapterRowProgress = chapterRowProgress;
    this.chapterRowTitle = chapterRowTitle;
    this.deleteChapterButton = deleteChapterButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is off in this call so the row is not added twice; the addView below handles
    // attachToParent and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_audio_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioChapterBinding bind(@NonNull View rootView) {
    int id;
    // The id is updated before each lookup, so a break leaves it on the failing view; lookups run
    // button, meta, progress, title, delete, and if only the delete button is absent the first
    // four resolve and R.id.deleteChapterButton is reported.
    missingId: {
      id = R.id.chapterActionButton;
      MaterialButton chapterActionButton = ViewBindings.findChildViewById(rootView, id);
      if (chapterActionButton == null) {
        break missingId;
      }

      id = R.id.chapterRowMeta;
      TextView chapterRowMeta = ViewBindings.findChildViewById(rootView, id);
      if (chapterRowMeta == null) {
        break missingId;
      }

      id = R.id.chapterRowProgress;
      // A view with this id of another type fails the generic assignment with ClassCastException
      // instead of yielding null.
      LinearProgressIndicator chapterRowProgress = ViewBindings.findChildViewById(rootView, id);
      if (chapterRowProgress == null) {
        break missingId;
      }

      id = R.id.chapterRowTitle;
      TextView chapterRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterRowTitle == null) {
        break missingId;
      }

      id = R.id.deleteChapterButton;
      ImageButton deleteChapterButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteChapterButton == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new ItemAudioChapterBinding((LinearLayout) rootView, chapterActionButton,
          chapterRowMeta, chapterRowProgress, chapterRowTitle, deleteChapterButton);
    }
    // Resolves the failing id to its resource name for the message; an unknown id makes this call
    // throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
