/*
 * Binds the views of the bookshelf screen layout to typed, public final fields, covering the book
 * list, the continue-listening card, the empty state, the progress indicators and the action
 * buttons. The inflate overloads build the view hierarchy and delegate to bind, which can also be
 * called directly on a view that was inflated elsewhere. bind resolves seventeen child ids one
 * after another and, only if all are present, passes them with the root to the private
 * constructor. A missing view ends binding with an exception naming its resource id, so callers
 * never get an object with empty fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import ir.callarex.app.R;

public final class FragmentBookshelfBinding implements ViewBinding {
  /**
   * The root is kept private and reached through getRoot; bind casts it to CoordinatorLayout, so
   * the layout's root element must be of that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton bookshelfAddBookFab;

  @NonNull
  public final TextView bookshelfAllBooksTitle;

  /**
   * The RecyclerView is exposed as-is; this class sets no adapter or layout manager on it, so the
   * code that uses the binding must do that itself.
   */
  @NonNull
  public final RecyclerView bookshelfBookList;

  @NonNull
  public final TextView bookshelfContinueAuthor;

  @NonNull
  public final MaterialButton bookshelfContinueButton;

  @NonNull
  public final MaterialCardView bookshelfContinueCard;

  @NonNull
  public final ImageView bookshelfContinueCover;

  @NonNull
  public final LinearProgressIndicator bookshelfContinueProgress;

  @NonNull
  public final TextView bookshelfContinueProgressText;

  @NonNull
  public final TextView bookshelfContinueTitle;

  @NonNull
  public final TextView bookshelfCountText;

  @NonNull
  public final LinearLayout bookshelfEmptyState;

  @NonNull
  public final MaterialButton bookshelfExploreButton;

  @NonNull
  public final TextView bookshelfLastOpenedText;

  @NonNull
  public final ProgressBar bookshelfProgressBar;

  @NonNull
  public final MaterialButton bookshelfRefreshPurchases;

  @NonNull
  public final TextView bookshelfSyncStatus;

  /**
   * The constructor is private and only stores references; bind is its one caller and checks every
   * view for null first, so each public field holds a real view.
   */
  private FragmentBookshelfBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton bookshelfAddBookFab,
      @NonNull TextView bookshelfAllBooksTitle, @NonNull RecyclerView bookshelfBookList,
      @NonNull TextView bookshelfContinueAuthor,
      @NonNull MaterialButton bookshelfContinueButton,
      @NonNull MaterialCardView bookshelfContinueCard, @NonNull ImageView bookshelfContinueCover,
      @NonNull LinearProgressIndicator bookshelfContinueProgress,
      @NonNull TextView bookshelfContinueProgressText,
      @NonNull TextView bookshelfContinueTitle, @NonNull TextView bookshelfCountText,
      @NonNull LinearLayout bookshelfEmptyState,
      @NonNull MaterialButton bookshelfExploreButton,
      @NonNull TextView bookshelfLastOpenedText, @NonNull ProgressBar bookshelfProgressBar,
      @NonNull MaterialButton bookshelfRefreshPurchases, @NonNull TextView bookshelfSyncStatus) {
    this.rootView = rootView;
    this.bookshelfAddBookFab = bookshelfAddBookFab;
    this.bookshelfAllBooksTitle = bookshelfAllBooksTitle;
    this.bookshelfBookList = bookshelfBookList;
    this.bookshelfContinueAuthor = bookshelfContinueAuthor;
    this.bookshelfContinueButton = bookshelfContinueButton;
    this.bookshelfContinueCard = bookshelfContinueCard;
    this.bookshelfContinueCover = bookshelfContinueCover;
    this.bookshelfContinueProgress = bookshelfContinueProgress;
    this.bookshelfContinueProgressText = bookshelfContinueProgressText;
    this.bookshelfContinueTitle = bookshelfContinueTitle;
    this.bookshelfCountText = bookshelfCountText;
    this.bookshelfEmptyState = bookshelfEmptyState;
    this.bookshelfExploreButton = bookshelfExploreButton;
    this.bookshelfLastOpenedText = bookshelfLastOpenedText;
    this.bookshelfProgressBar = bookshelfProgressBar;
    this.bookshelfRefreshPurchases = bookshelfRefreshPurchases;
    this.bookshelfSyncStatus = bookshelfSyncStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // The same root instance is returned on every call; it is the view passed to bind, not a copy.
    return rootView;
  }

  @NonNull
  public static FragmentBookshelfBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root is created without a container's layout params
    // and without being added to any hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookshelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; the parent only supplies layout params, and the
    // optional attach happens through addView on the next lines.
    View root = inflater.inflate(R.layout.fragment_bookshelf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs even on freshly inflated views, so an inflated layout missing any of the required
    // ids fails at once instead of later, when a field is used.
    return bind(root);
  }

  @NonNull
  public static FragmentBookshelfBinding bind(@NonNull View rootView) {
    // Stops at the first view that is missing; its id is reported after the block.
    int id;
    // Breaking out of this labeled block skips the constructor call and lands on the error path,
    // which is why every check uses the same label.
    missingId: {
      // Resource ids use underscore names such as bookshelf_addBookFab while the fields use camel
      // case, so renaming an id in the layout also changes the R.id constant used here.
      id = R.id.bookshelf_addBookFab;
      // id is assigned before each lookup so that, on a break, it holds the failing id; if
      // bookshelf_bookList were missing, the FAB and the all-books title would be found, id would
      // be left at R.id.bookshelf_bookList, and the remaining fourteen lookups would be skipped.
      FloatingActionButton bookshelfAddBookFab = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfAddBookFab == null) {
        break missingId;
      }

      id = R.id.bookshelf_allBooksTitle;
      TextView bookshelfAllBooksTitle = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfAllBooksTitle == null) {
        break missingId;
      }

      id = R.id.bookshelf_bookList;
      RecyclerView bookshelfBookList = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfBookList == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueAuthor;
      TextView bookshelfContinueAuthor = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueAuthor == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueButton;
      MaterialButton bookshelfContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueButton == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueCard;
      MaterialCardView bookshelfContinueCard = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueCard == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueCover;
      ImageView bookshelfContinueCover = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueCover == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueProgress;
      // The progress indicator is looked up with the same generic helper as the plain views, its
      // type coming from the assignment target; a view of another class under this id would fail
      // with a ClassCastException, not with the missing-view message.
      LinearProgressIndicator bookshelfContinueProgress = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueProgress == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueProgressText;
      TextView bookshelfContinueProgressText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueProgressText == null) {
        break missingId;
      }

      id = R.id.bookshelf_continueTitle;
      TextView bookshelfContinueTitle = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfContinueTitle == null) {
        break missingId;
      }

      id = R.id.bookshelf_countText;
      TextView bookshelfCountText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfCountText == null) {
        break missingId;
      }

      id = R.id.bookshelf_emptyState;
      LinearLayout bookshelfEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfEmptyState == null) {
        break missingId;
      }

      id = R.id.bookshelf_exploreButton;
      MaterialButton bookshelfExploreButton = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfExploreButton == null) {
        break missingId;
      }

      id = R.id.bookshelf_lastOpenedText;
      TextView bookshelfLastOpenedText = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfLastOpenedText == null) {
        break missingId;
      }

      id = R.id.bookshelf_progressBar;
      ProgressBar bookshelfProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfProgressBar == null) {
        break missingId;
      }

      id = R.id.bookshelf_refreshPurchases;
      MaterialButton bookshelfRefreshPurchases = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfRefreshPurchases == null) {
        break missingId;
      }

      id = R.id.bookshelf_syncStatus;
      TextView bookshelfSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (bookshelfSyncStatus == null) {
        break missingId;
      }

      // The constructor is reached only after all seventeen lookups have returned a view, and the
      // root cast happens here, so a root that is not a CoordinatorLayout is only detected after
      // every child has been found.
      return new FragmentBookshelfBinding((CoordinatorLayout) rootView, bookshelfAddBookFab,
          bookshelfAllBooksTitle, bookshelfBookList, bookshelfContinueAuthor, bookshelfContinueButton,
          bookshelfContinueCard, bookshelfContinueCover, bookshelfContinueProgress,
          bookshelfContinueProgressText, bookshelfContinueTitle, bookshelfCountText,
          bookshelfEmptyState, bookshelfExploreButton, bookshelfLastOpenedText, bookshelfProgressBar,
          bookshelfRefreshPurchases, bookshelfSyncStatus);
    }
    // getResourceName gives the full package:type/entry name of the failing id, for a message that
    // names the missing view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
