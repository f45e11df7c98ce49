/*
 * Binds the fragment_events layout: a ScrollView root holding a LinearLayout container, an
 * empty-state TextView, a ProgressBar and a retry MaterialButton. inflate builds the tree and
 * passes it to bind. bind resolves those four children in order and throws on the first one
 * missing, so a returned instance always has all four.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

public final class FragmentEventsBinding implements ViewBinding {
  /**
   * Returned by getRoot already typed as ScrollView, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout eventsContainer;

  @NonNull
  public final TextView eventsEmpty;

  @NonNull
  public final ProgressBar eventsProgress;

  @NonNull
  public final MaterialButton eventsRetry;

  private FragmentEventsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout eventsContainer,
      @NonNull TextView eventsEmpty, @NonNull ProgressBar eventsProgress,
      @NonNull MaterialButton eventsRetry) {
    this.rootView = rootView;
    this.eventsContainer = eventsContainer;
    this.eventsEmpty = eventsEmpty;
    this.eventsProgress = eventsProgress;
    this.eventsRetry = eventsRetry;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    // attachToParent true needs a non-null parent. The one-argument inflate always passes false,
    // so it never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The four lookups run eventsContainer, eventsEmpty, eventsProgress, eventsRetry. If
    // eventsProgress is absent, id stays at R.id.eventsProgress and eventsRetry is never looked
    // up.
    missingId: {
      id = R.id.eventsContainer;
      LinearLayout eventsContainer = ViewBindings.findChildViewById(rootView, id);
      if (eventsContainer == null) {
        break missingId;
      }

      id = R.id.eventsEmpty;
      TextView eventsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (eventsEmpty == null) {
        break missingId;
      }

      id = R.id.eventsProgress;
      ProgressBar eventsProgress = ViewBindings.findChildViewById(rootView, id);
      if (eventsProgress == null) {
        break missingId;
      }

      id = R.id.eventsRetry;
      MaterialButton eventsRetry = ViewBindings.findChildViewById(rootView, id);
      if (eventsRetry == null) {
        break missingId;
      }

      // The cast requires the bound root to be a ScrollView; a root of any other type throws
      // ClassCastException here even when all four children exist.
      return new FragmentEventsBinding((ScrollView) rootView, eventsContainer, eventsEmpty,
          eventsProgress, eventsRetry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
