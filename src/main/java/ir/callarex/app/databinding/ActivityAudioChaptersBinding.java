/*
 * Gives the audio chapters screen typed access to its views: a back button, a download summary,
 * the chapter RecyclerView, a linear progress bar, a title and a download-all button. inflate
 * creates the tree from activity_audio_chapters and passes it to bind. bind resolves each view by
 * ID in a fixed order and throws on the first one it cannot find. The fields are final and set
 * once in the private constructor, so a binding always holds the views found at bind time.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.callarex.app.R;

public final class ActivityAudioChaptersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton chapterBackButton;

  @NonNull
  public final TextView chapterDownloadSummary;

  @NonNull
  public final RecyclerView chapterList;

  @NonNull
  public final LinearProgressIndicator chapterScreenProgress;

  @NonNull
  public final TextView chapterScreenTitle;

  @NonNull
  public final MaterialButton downloadAllChaptersButton;

  /**
   * Only bind calls this, after checking that every view is non-null, so none of these fields ever
   * holds null.
   */
  private ActivityAudioChaptersBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton chapterBackButton, @NonNull TextView chapterDownloadSummary,
      @NonNull RecyclerView chapterList, @NonNull LinearProgressIndicator chapterScreenProgress,
      @NonNull TextView chapterScreenTitle, @NonNull MaterialButton downloadAllChaptersButton) {
    this.rootView = rootView;
    this.chapterBackButton = chapterBackButton;
    this.chapterDownloadSummary = chapterDownloadSummary;
    this.chapterList = chapterList;
    this.chapterScreenProgress = chapterScreenProgress;
    this.chapterScreenTitle = chapterScreenTitle;
    this.downloadAllChaptersButton = downloadAllChaptersButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAudioChaptersBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAudioChaptersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets its layout params apply to the root, while inflate
    // still returns the inflated root instead of the parent. attachToParent then adds the root by
    // hand, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_audio_chapters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAudioChaptersBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out and is reported by its resource name.
    int id;
    // Lookups run in field order, so when several views are missing only the first is named; for
    // example, chapterBackButton is reported before chapterList.
    missingId: {
      id = R.id.chapterBackButton;
      ImageButton chapterBackButton = ViewBindings.findChildViewById(rootView, id);
      if (chapterBackButton == null) {
        break missingId;
      }

      id = R.id.chapterDownloadSummary;
      TextView chapterDownloadSummary = ViewBindings.findChildViewById(rootView, id);
      if (chapterDownloadSummary == null) {
        break missingId;
      }

      id = R.id.chapterList;
      RecyclerView chapterList = ViewBindings.findChildViewById(rootView, id);
      if (chapterList == null) {
        break missingId;
      }

      id = R.id.chapterScreenProgress;
      LinearProgressIndicator chapterScreenProgress = ViewBindings.findChildViewById(rootView, id);
      if (chapterScreenProgress == null) {
        break missingId;
      }

      id = R.id.chapterScreenTitle;
      TextView chapterScreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterScreenTitle == null) {
        break missingId;
      }

      id = R.id.downloadAllChaptersButton;
      MaterialButton downloadAllChaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadAllChaptersButton == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityAudioChaptersBinding((LinearLayout) rootView, chapterBackButton,
          chapterDownloadSummary, chapterList, chapterScreenProgress, chapterScreenTitle,
          downloadAllChaptersButton);
    }
    // id still holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
