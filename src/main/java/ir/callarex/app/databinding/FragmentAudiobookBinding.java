/*
 * Binds the views of the audiobook player layout to typed, public final fields so callers avoid
 * repeated id lookups. A caller either inflates the layout through one of the two inflate methods,
 * which then hand the new view to bind, or passes an already-inflated view straight to bind. bind
 * finds each required child by id in a fixed order and builds the binding only after every lookup
 * has succeeded. If any view is absent it throws instead of returning a partly filled object.
 * getRoot then returns the top-level FrameLayout, for example for a fragment to use as its content
 * view.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

public final class FragmentAudiobookBinding implements ViewBinding {
  /**
   * The root is held privately and handed out only through getRoot, typed as FrameLayout because
   * bind casts the inflated root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton audioMoreButton;

  @NonNull
  public final MaterialButton audioSettingsButton;

  @NonNull
  public final TextView bookAuthor;

  @NonNull
  public final TextView bookMeta;

  @NonNull
  public final MaterialButton bookmarkButton;

  @NonNull
  public final TextView chapterCounter;

  @NonNull
  public final TextView chapterTitle;

  @NonNull
  public final MaterialButton chaptersButton;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final ImageView coverView;

  @NonNull
  public final ImageButton playPause;

  @NonNull
  public final ImageView playerBackdrop;

  @NonNull
  public final TextView publicationTitle;

  @NonNull
  public final MaterialButton skipBackward;

  @NonNull
  public final MaterialButton skipForward;

  @NonNull
  public final MaterialButton sleepTimerButton;

  @NonNull
  public final SeekBar timelineBar;

  @NonNull
  public final TextView timelineDuration;

  @NonNull
  public final TextView timelinePosition;

  /**
   * The constructor is private, so instances come only from bind, which calls it after every
   * lookup has returned a view; the public fields are therefore never null in a built binding.
   */
  private FragmentAudiobookBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton audioMoreButton, @NonNull MaterialButton audioSettingsButton,
      @NonNull TextView bookAuthor, @NonNull TextView bookMeta,
      @NonNull MaterialButton bookmarkButton, @NonNull TextView chapterCounter,
      @NonNull TextView chapterTitle, @NonNull MaterialButton chaptersButton,
      @NonNull LinearLayout controls, @NonNull ImageView coverView, @NonNull ImageButton playPause,
      @NonNull ImageView playerBackdrop, @NonNull TextView publicationTitle,
      @NonNull MaterialButton skipBackward, @NonNull MaterialButton skipForward,
      @NonNull MaterialButton sleepTimerButton, @NonNull SeekBar timelineBar,
      @NonNull TextView timelineDuration, @NonNull TextView timelinePosition) {
    this.rootView = rootView;
    this.audioMoreButton = audioMoreButton;
    this.audioSettingsButton = audioSettingsButton;
    this.bookAuthor = bookAuthor;
    this.bookMeta = bookMeta;
    this.bookmarkButton = bookmarkButton;
    this.chapterCounter = chapterCounter;
    this.chapterTitle = chapterTitle;
    this.chaptersButton = chaptersButton;
    this.controls = controls;
    this.coverView = coverView;
    this.playPause = playPause;
    this.playerBackdrop = playerBackdrop;
    this.publicationTitle = publicationTitle;
    this.skipBackward = skipBackward;
    this.skipForward = skipForward;
    this.sleepTimerButton = sleepTimerButton;
    this.timelineBar = timelineBar;
    this.timelineDuration = timelineDuration;
    this.timelinePosition = timelinePosition;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudiobookBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates with no parent, so the root gets no layout params from a container
    // and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudiobookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false; the parent, when given, only supplies
    // layout params here, and attaching is done by the explicit addView below when the flag asks
    // for it.
    View root = inflater.inflate(R.layout.fragment_audiobook, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflated views go through the same lookups as views bound directly, so a layout lacking a
    // required id fails here too.
    return bind(root);
  }

  @NonNull
  public static FragmentAudiobookBinding bind(@NonNull View rootView) {
    // Stops at the first view that is missing; its id is reported after the block.
    int id;
    // A labeled block lets any failed lookup jump past the constructor call to the shared error
    // code with a single break.
    missingId: {
      // The id is stored before each lookup so that after a break it still names the view that
      // failed; for example, if bookAuthor is absent, id is left at R.id.bookAuthor, the two
      // buttons before it have been found, and no later view is searched.
      id = R.id.audioMoreButton;
      // findChildViewById searches the views below rootView for the id and returns null when none
      // matches, which is the only failure case tested here.
      ImageButton audioMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (audioMoreButton == null) {
        break missingId;
      }

      id = R.id.audioSettingsButton;
      MaterialButton audioSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsButton == null) {
        break missingId;
      }

      id = R.id.bookAuthor;
      TextView bookAuthor = ViewBindings.findChildViewById(rootView, id);
      if (bookAuthor == null) {
        break missingId;
      }

      id = R.id.bookMeta;
      TextView bookMeta = ViewBindings.findChildViewById(rootView, id);
      if (bookMeta == null) {
        break missingId;
      }

      id = R.id.bookmarkButton;
      MaterialButton bookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.chapterCounter;
      TextView chapterCounter = ViewBindings.findChildViewById(rootView, id);
      if (chapterCounter == null) {
        break missingId;
      }

      id = R.id.chapterTitle;
      TextView chapterTitle = ViewBindings.findChildViewById(rootView, id);
      if (chapterTitle == null) {
        break missingId;
      }

      id = R.id.chaptersButton;
      MaterialButton chaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (chaptersButton == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.coverView;
      ImageView coverView = ViewBindings.findChildViewById(rootView, id);
      if (coverView == null) {
        break missingId;
      }

      id = R.id.playPause;
      ImageButton playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.playerBackdrop;
      ImageView playerBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (playerBackdrop == null) {
        break missingId;
      }

      id = R.id.publicationTitle;
      TextView publicationTitle = ViewBindings.findChildViewById(rootView, id);
      if (publicationTitle == null) {
        break missingId;
      }

      id = R.id.skipBackward;
      MaterialButton skipBackward = ViewBindings.findChildViewById(rootView, id);
      if (skipBackward == null) {
        break missingId;
      }

      id = R.id.skipForward;
      MaterialButton skipForward = ViewBindings.findChildViewById(rootView, id);
      if (skipForward == null) {
        break missingId;
      }

      id = R.id.sleepTimerButton;
      MaterialButton sleepTimerButton = ViewBindings.findChildViewById(rootView, id);
      if (sleepTimerButton == null) {
        break missingId;
      }

      id = R.id.timelineBar;
      SeekBar timelineBar = ViewBindings.findChildViewById(rootView, id);
      if (timelineBar == null) {
        break missingId;
      }

      id = R.id.timelineDuration;
      TextView timelineDuration = ViewBindings.findChildViewById(rootView, id);
      if (timelineDuration == null) {
        break missingId;
      }

      id = R.id.timelinePosition;
      TextView timelinePosition = ViewBindings.findChildViewById(rootView, id);
      if (timelinePosition == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a FrameLayout; any other root type makes
      // this line throw ClassCastException rather than the missing-view error.
      return new FragmentAudiobookBinding((FrameLayout) rootView, audioMoreButton,
          audioSettingsButton, bookAuthor, bookMeta, bookmarkButton, chapterCounter, chapterTitle,
          chaptersButton, controls, coverView, playPause, playerBackdrop, publicationTitle,
          skipBackward, skipForward, sleepTimerButton, timelineBar, timelineDuration,
          timelinePosition);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // a readable view name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
