/*
 * Binds the view_audio_mini_player layout under a FrameLayout root: back and forward TextViews, a
 * cover ImageView, a play/pause ImageButton, and subtitle and title TextViews. inflate builds the
 * tree and passes it to bind, which finds the six IDs in order. A holder is returned only when all
 * six are present; otherwise bind throws with the missing ID's name. getRoot returns the
 * FrameLayout for placement in a container.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ViewAudioMiniPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView miniAudioBack;

  @NonNull
  public final ImageView miniAudioCover;

  @NonNull
  public final TextView miniAudioForward;

  @NonNull
  public final ImageButton miniAudioPlayPause;

  @NonNull
  public final TextView miniAudioSubtitle;

  @NonNull
  public final TextView miniAudioTitle;

  private ViewAudioMiniPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView miniAudioBack, @NonNull ImageView miniAudioCover,
      @NonNull TextView miniAudioForward, @NonNull ImageButton miniAudioPlayPause,
      @NonNull TextView miniAudioSubtitle, @NonNull TextView miniAudioTitle) {
    this.rootView = rootView;
    this.miniAudioBack = miniAudioBack;
    this.miniAudioCover = miniAudioCover;
    this.miniAudioForward = miniAudioForward;
    this.miniAudioPlayPause = miniAudioPlayPause;
    this.miniAudioSubtitle = miniAudioSubtitle;
    this.miniAudioTitle = miniAudioTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAudioMiniPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload that inflates the layout detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAudioMiniPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the FrameLayout root, not the parent.
    View root = inflater.inflate(R.layout.view_audio_mini_player, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAudioMiniPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first required view that is not found.
    int id;
    missingId: {
      // The checks run back, cover, forward, play/pause, subtitle, title. For a tree missing only
      // the title, five lookups succeed and the thrown message names miniAudioTitle.
      id = R.id.miniAudioBack;
      TextView miniAudioBack = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioBack == null) {
        break missingId;
      }

      id = R.id.miniAudioCover;
      ImageView miniAudioCover = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioCover == null) {
        break missingId;
      }

      id = R.id.miniAudioForward;
      TextView miniAudioForward = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioForward == null) {
        break missingId;
      }

      id = R.id.miniAudioPlayPause;
      ImageButton miniAudioPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioPlayPause == null) {
        break missingId;
      }

      id = R.id.miniAudioSubtitle;
      TextView miniAudioSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioSubtitle == null) {
        break missingId;
      }

      id = R.id.miniAudioTitle;
      TextView miniAudioTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniAudioTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new ViewAudioMiniPlayerBinding((FrameLayout) rootView, miniAudioBack, miniAudioCover,
          miniAudioForward, miniAudioPlayPause, miniAudioSubtitle, miniAudioTitle);
    }
    // id holds whichever lookup failed, since every check assigns it first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
