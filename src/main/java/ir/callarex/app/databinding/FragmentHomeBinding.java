/*
 * Binds the fragment_home layout, rooted in a CoordinatorLayout, to twenty-one typed child views:
 * cards, buttons, texts, an image, progress widgets and one LinearLayout. Both inflate overloads
 * end in bind, which checks each child id in a fixed order and builds the instance only if all are
 * found. The instance holds no state beyond these final references to the tree it was bound to.
 * Binding a new tree means calling inflate or bind again.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.callarex.app.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Kept private; getRoot is its only accessor and returns it typed as CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView homeContinueAuthor;

  @NonNull
  public final MaterialButton homeContinueButton;

  @NonNull
  public final MaterialCardView homeContinueCard;

  @NonNull
  public final ImageView homeContinueCover;

  /**
   * This is the only LinearProgressIndicator here. homeOpeningProgress and homeRemoteProgress are
   * plain ProgressBar widgets, so the field type decides which methods apply.
   */
  @NonNull
  public final LinearProgressIndicator homeContinueProgress;

  @NonNull
  public final TextView homeContinueProgressText;

  @NonNull
  public final TextView homeContinueTitle;

  @NonNull
  public final MaterialButton homeDiscoverButton;

  @NonNull
  public final MaterialCardView homeDiscoverCard;

  @NonNull
  public final TextView homeGreeting;

  @NonNull
  public final TextView homeLibraryCount;

  /**
   * Although named as a button, this field is typed MaterialCardView, as are the four homeOpen
   * card fields that follow it.
   */
  @NonNull
  public final MaterialCardView homeNotebookButton;

  @NonNull
  public final MaterialCardView homeOpenLibrary;

  @NonNull
  public final MaterialCardView homeOpenProfile;

  @NonNull
  public final MaterialCardView homeOpenSearch;

  @NonNull
  public final MaterialCardView homeOpenServices;

  @NonNull
  public final ProgressBar homeOpeningProgress;

  @NonNull
  public final TextView homeReadingCount;

  @NonNull
  public final ProgressBar homeRemoteProgress;

  /**
   * homeRemoteSections is the only LinearLayout child. Typed as a ViewGroup subclass, it accepts
   * child views through addView.
   */
  @NonNull
  public final LinearLayout homeRemoteSections;

  @NonNull
  public final TextView homeRemoteState;

  /**
   * Takes the root plus all twenty-one children in declaration order. Two arguments of the same
   * type, such as two TextViews, could be swapped and still compile, binding the wrong view to a
   * field.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView homeContinueAuthor, @NonNull MaterialButton homeContinueButton,
      @NonNull MaterialCardView homeContinueCard, @NonNull ImageView homeContinueCover,
      @NonNull LinearProgressIndicator homeContinueProgress,
      @NonNull TextView homeContinueProgressText, @NonNull TextView homeContinueTitle,
      @NonNull MaterialButton homeDiscoverButton, @NonNull MaterialCardView homeDiscoverCard,
      @NonNull TextView homeGreeting, @NonNull TextView homeLibraryCount,
      @NonNull MaterialCardView homeNotebookButton, @NonNull MaterialCardView homeOpenLibrary,
      @NonNull MaterialCardView homeOpenProfile, @NonNull MaterialCardView homeOpenSearch,
      @NonNull MaterialCardView homeOpenServices, @NonNull ProgressBar homeOpeningProgress,
      @NonNull TextView homeReadingCount, @NonNull ProgressBar homeRemoteProgress,
      @NonNull LinearLayout homeRemoteSections, @NonNull TextView homeRemoteState) {
    this.rootView = rootView;
    this.homeContinueAuthor = homeContinueAuthor;
    this.homeContinueButton = homeContinueButton;
    this.homeContinueCard = homeContinueCard;
    this.homeContinueCover = homeContinueCover;
    this.homeContinueProgress = homeContinueProgress;
    this.homeContinueProgressText = homeContinueProgressText;
    this.homeContinueTitle = homeContinueTitle;
    this.homeDiscoverButton = homeDiscoverButton;
    this.homeDiscoverCard = homeDiscoverCard;
    this.homeGreeting = homeGreeting;
    this.homeLibraryCount = homeLibraryCount;
    this.homeNotebookButton = homeNotebookButton;
    this.homeOpenLibrary = homeOpenLibrary;
    this.homeOpenProfile = homeOpenProfile;
    this.homeOpenSearch = homeOpenSearch;
    this.homeOpenServices = homeOpenServices;
    this.homeOpeningProgress = homeOpeningProgress;
    this.homeReadingCount = homeReadingCount;
    this.homeRemoteProgress = homeRemoteProgress;
    this.homeRemoteSections = homeRemoteSections;
    this.homeRemoteState = homeRemoteState;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the same object that bind cast and the constructor stored.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate with a null parent and no attaching, so the root gets no layout params from
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false stops the inflater from attaching and makes it return the inflated root itself, which
    // bind needs. A non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and parent must then be non-null. The view is added
      // as the last child of parent.
      parent.addView(root);
    }
    // Binding happens after attaching, so a missing id throws while the root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Twenty-one lookups follow, each reassigning id first. Leaving the block by break skips the
    // constructor and falls through to the throw, with id naming the failed child.
    missingId: {
      id = R.id.homeContinueAuthor;
      TextView homeContinueAuthor = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueAuthor == null) {
        break missingId;
      }

      id = R.id.homeContinueButton;
      MaterialButton homeContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueButton == null) {
        break missingId;
      }

      id = R.id.homeContinueCard;
      MaterialCardView homeContinueCard = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueCard == null) {
        break missingId;
      }

      id = R.id.homeContinueCover;
      ImageView homeContinueCover = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueCover == null) {
        break missingId;
      }

      // Lookup order is field order. If both homeContinueProgress and homeGreeting were absent,
      // the message would name homeContinueProgress, the earlier of the two.
      id = R.id.homeContinueProgress;
      LinearProgressIndicator homeContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueProgress == null) {
        break missingId;
      }

      id = R.id.homeContinueProgressText;
      TextView homeContinueProgressText = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueProgressText == null) {
        break missingId;
      }

      id = R.id.homeContinueTitle;
      TextView homeContinueTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeContinueTitle == null) {
        break missingId;
      }

      id = R.id.homeDiscoverButton;
      MaterialButton homeDiscoverButton = ViewBindings.findChildViewById(rootView, id);
      if (homeDiscoverButton == null) {
        break missingId;
      }

      id = R.id.homeDiscoverCard;
      MaterialCardView homeDiscoverCard = ViewBindings.findChildViewById(rootView, id);
      if (homeDiscoverCard == null) {
        break missingId;
      }

      id = R.id.homeGreeting;
      TextView homeGreeting = ViewBindings.findChildViewById(rootView, id);
      if (homeGreeting == null) {
        break missingId;
      }

      id = R.id.homeLibraryCount;
      TextView homeLibraryCount = ViewBindings.findChildViewById(rootView, id);
      if (homeLibraryCount == null) {
        break missingId;
      }

      id = R.id.homeNotebookButton;
      MaterialCardView homeNotebookButton = ViewBindings.findChildViewById(rootView, id);
      if (homeNotebookButton == null) {
        break missingId;
      }

      id = R.id.homeOpenLibrary;
      MaterialCardView homeOpenLibrary = ViewBindings.findChildViewById(rootView, id);
      if (homeOpenLibrary == null) {
        break missingId;
      }

      id = R.id.homeOpenProfile;
      MaterialCardView homeOpenProfile = ViewBindings.findChildViewById(rootView, id);
      if (homeOpenProfile == null) {
        break missingId;
      }

      id = R.id.homeOpenSearch;
      MaterialCardView homeOpenSearch = ViewBindings.findChildViewById(rootView, id);
      if (homeOpenSearch == null) {
        break missingId;
      }

      id = R.id.homeOpenServices;
      MaterialCardView homeOpenServices = ViewBindings.findChildViewById(rootView, id);
      if (homeOpenServices == null) {
        break missingId;
      }

      id = R.id.homeOpeningProgress;
      ProgressBar homeOpeningProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeOpeningProgress == null) {
        break missingId;
      }

      id = R.id.homeReadingCount;
      TextView homeReadingCount = ViewBindings.findChildViewById(rootView, id);
      if (homeReadingCount == null) {
        break missingId;
      }

      id = R.id.homeRemoteProgress;
      ProgressBar homeRemoteProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeRemoteProgress == null) {
        break missingId;
      }

      id = R.id.homeRemoteSections;
      LinearLayout homeRemoteSections = ViewBindings.findChildViewById(rootView, id);
      if (homeRemoteSections == null) {
        break missingId;
      }

      id = R.id.homeRemoteState;
      TextView homeRemoteState = ViewBindings.findChildViewById(rootView, id);
      if (homeRemoteState == null) {
        break missingId;
      }

      // Reached only after all twenty-one children are found. The root cast throws
      // ClassCastException when the view passed to bind is not a CoordinatorLayout.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, homeContinueAuthor,
          homeContinueButton, homeContinueCard, homeContinueCover, homeContinueProgress,
          homeContinueProgressText, homeContinueTitle, homeDiscoverButton, homeDiscoverCard,
          homeGreeting, homeLibraryCount, homeNotebookButton, homeOpenLibrary, homeOpenProfile,
          homeOpenSearch, homeOpenServices, homeOpeningProgress, homeReadingCount,
          homeRemoteProgress, homeRemoteSections, homeRemoteState);
    }
    // The exception carries the resource name of the first missing id, such as
    // ir.callarex.app:id/homeGreeting. No partial binding is ever returned.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers of inflate see this same exception, since inflate returns bind's result directly.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
