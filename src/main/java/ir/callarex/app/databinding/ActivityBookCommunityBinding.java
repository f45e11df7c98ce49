/*
 * Wraps the view tree of the activity_book_community layout so callers reach its 34 child views
 * through typed final fields instead of repeated lookups. Either inflate overload builds the tree
 * with LayoutInflater, optionally adds it to a parent, and then hands the root to bind, which is
 * the only place an instance is constructed. bind looks up every view by its R.id in a fixed order
 * and stops at the first absent one with a NullPointerException, so a returned binding has every
 * field set. The root itself is kept as a LinearLayout and returned by getRoot.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

/**
 * Immutable once built: every field is final and set only by the private constructor, which bind
 * calls after all 34 lookups have returned non-null views.
 */
public final class ActivityBookCommunityBinding implements ViewBinding {
  /**
   * The same object that bind received, cast to LinearLayout; it is not looked up by ID, because
   * findChildViewById searches below the view it is given, not the view itself.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The review and excerpt fields below come in parallel groups (composer card, sort spinner, text
   * input, container, section, submit button, tab), but bind looks each one up independently, so
   * any single missing view fails the whole bind.
   */
  @NonNull
  public final TextView communityAverageRating;

  @NonNull
  public final ImageView communityBookCover;

  @NonNull
  public final TextView communityBookTitle;

  @NonNull
  public final TextView communityEmptyText;

  @NonNull
  public final TextView communityPostStatus;

  /**
   * A ProgressBar, while reviewProgressBar further down is a SeekBar; the two are distinct views
   * with distinct IDs despite the similar names.
   */
  @NonNull
  public final ProgressBar communityProgress;

  @NonNull
  public final TextView communityRatingDistribution;

  @NonNull
  public final TextView communityRecommend;

  @NonNull
  public final TextView communityStars;

  @NonNull
  public final TextView communitySummaryCounts;

  @NonNull
  public final MaterialToolbar communityToolbar;

  @NonNull
  public final EditText excerptChapterInput;

  @NonNull
  public final MaterialCardView excerptComposerCard;

  @NonNull
  public final TextView excerptLimitText;

  @NonNull
  public final Spinner excerptSortSpinner;

  @NonNull
  public final EditText excerptTextInput;

  /**
   * excerptsContainer and excerptsSection are both LinearLayouts found by their own IDs anywhere
   * under the root, so bind does not depend on one being nested inside the other; the same holds
   * for reviewsContainer and reviewsSection.
   */
  @NonNull
  public final LinearLayout excerptsContainer;

  @NonNull
  public final LinearLayout excerptsSection;

  @NonNull
  public final MaterialCardView reviewComposerCard;

  /**
   * A SeekBar, so it takes user drags, unlike the plain ProgressBar in communityProgress;
   * reviewProgressValue is a separate TextView that this class never links to it.
   */
  @NonNull
  public final SeekBar reviewProgressBar;

  @NonNull
  public final TextView reviewProgressValue;

  @NonNull
  public final RatingBar reviewRatingBar;

  @NonNull
  public final CheckBox reviewRecommendCheck;

  @NonNull
  public final Spinner reviewSortSpinner;

  @NonNull
  public final CheckBox reviewSpoilerCheck;

  @NonNull
  public final EditText reviewTextInput;

  @NonNull
  public final EditText reviewTitleInput;

  @NonNull
  public final Spinner reviewVersionSpinner;

  @NonNull
  public final LinearLayout reviewsContainer;

  @NonNull
  public final LinearLayout reviewsSection;

  /**
   * Declared as MaterialButton: the generic lookup result is cast on assignment in bind, so a
   * layout that puts a plain Button under this ID makes bind throw ClassCastException rather than
   * the missing-view NullPointerException.
   */
  @NonNull
  public final MaterialButton submitExcerptButton;

  @NonNull
  public final MaterialButton submitReviewButton;

  @NonNull
  public final MaterialButton tabExcerpts;

  @NonNull
  public final MaterialButton tabReviews;

  /**
   * Private, so bind is the only caller. Many parameters share a type, TextView above all, so a
   * swapped pair would still compile and wire the wrong view; the argument order in bind must
   * track this list exactly.
   */
  private ActivityBookCommunityBinding(@NonNull LinearLayout rootView,
      @NonNull TextView communityAverageRating, @NonNull ImageView communityBookCover,
      @NonNull TextView communityBookTitle, @NonNull TextView communityEmptyText,
      @NonNull TextView communityPostStatus, @NonNull ProgressBar communityProgress,
      @NonNull TextView communityRatingDistribution, @NonNull TextView communityRecommend,
      @NonNull TextView communityStars, @NonNull TextView communitySummaryCounts,
      @NonNull MaterialToolbar communityToolbar, @NonNull EditText excerptChapterInput,
      @NonNull MaterialCardView excerptComposerCard, @NonNull TextView excerptLimitText,
      @NonNull Spinner excerptSortSpinner, @NonNull EditText excerptTextInput,
      @NonNull LinearLayout excerptsContainer, @NonNull LinearLayout excerptsSection,
      @NonNull MaterialCardView reviewComposerCard, @NonNull SeekBar reviewProgressBar,
      @NonNull TextView reviewProgressValue, @NonNull RatingBar reviewRatingBar,
      @NonNull CheckBox reviewRecommendCheck, @NonNull Spinner reviewSortSpinner,
      @NonNull CheckBox reviewSpoilerCheck, @NonNull EditText reviewTextInput,
      @NonNull EditText reviewTitleInput, @NonNull Spinner reviewVersionSpinner,
      @NonNull LinearLayout reviewsContainer, @NonNull LinearLayout reviewsSection,
      @NonNull MaterialButton submitExcerptButton, @NonNull MaterialButton submitReviewButton,
      @NonNull MaterialButton tabExcerpts, @NonNull MaterialButton tabReviews) {
    // No null checks here: the @NonNull guarantee rests on bind having rejected every null lookup
    // before calling.
    this.rootView = rootView;
    this.communityAverageRating = communityAverageRating;
    this.communityBookCover = communityBookCover;
    this.communityBookTitle = communityBookTitle;
    this.communityEmptyText = communityEmptyText;
    this.communityPostStatus = communityPostStatus;
    this.communityProgress = communityProgress;
    this.communityRatingDistribution = communityRatingDistribution;
    this.communityRecommend = communityRecommend;
    this.communityStars = communityStars;
    this.communitySummaryCounts = communitySummaryCounts;
    this.communityToolbar = communityToolbar;
    this.excerptChapterInput = excerptChapterInput;
    this.excerptComposerCard = excerptComposerCard;
    this.excerptLimitText = excerptLimitText;
    this.excerptSortSpinner = excerptSortSpinner;
    this.excerptTextInput = excerptTextInput;
    this.excerptsContainer = excerptsContainer;
    this.excerptsSection = excerptsSection;
    this.reviewComposerCard = reviewComposerCard;
    this.reviewProgressBar = reviewProgressBar;
    this.reviewProgressValue = reviewProgressValue;
    this.reviewRatingBar = reviewRatingBar;
    this.reviewRecommendCheck = reviewRecommendCheck;
    this.reviewSortSpinner = reviewSortSpinner;
    this.reviewSpoilerCheck = reviewSpoilerCheck;
    this.reviewTextInput = reviewTextInput;
    this.reviewTitleInput = reviewTitleInput;
    this.reviewVersionSpinner = reviewVersionSpinner;
    this.reviewsContainer = reviewsContainer;
    this.reviewsSection = reviewsSection;
    this.submitExcerptButton = submitExcerptButton;
    this.submitReviewButton = submitReviewButton;
    this.tabExcerpts = tabExcerpts;
    this.tabReviews = tabReviews;
  }

  /**
   * Returns the view passed to bind, typed as LinearLayout instead of the View that the
   * ViewBinding interface declares, so callers can use LinearLayout methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching; the returned root is detached and the caller places
   * getRoot() somewhere itself.
   */
  @NonNull
  public static ActivityBookCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because parent.addView is called on it; with
   * false the parent may be null.
   */
  @NonNull
  public static ActivityBookCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false because with true inflate would return parent instead of the
    // layout's own root, and bind would then search and cast the wrong view; parent is still given
    // so the inflater can build layout params from it.
    View root = inflater.inflate(R.layout.activity_book_community, parent, false);
    if (attachToParent) {
      // addView(View) keeps the layout params the inflater already set on root, so the root's
      // layout attributes resolved against parent still apply after attaching.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already-inflated tree, not only one from inflate, as long as its root is a
   * LinearLayout holding all 34 IDs; the fields refer to the views in that tree, so the binding
   * and the tree share them.
   */
  @NonNull
  public static ActivityBookCommunityBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // The labeled block acts as a forward jump: each break leaves it with id still holding the ID
    // just looked up, skipping the return and landing on the throw below; the return is reached
    // only when all lookups succeed.
    missingId: {
      // Checks run in field order and only the first absent ID is reported: if both
      // reviewSortSpinner and tabReviews were missing, the message would name reviewSortSpinner,
      // and tabReviews would surface only on a later bind.
      id = R.id.communityAverageRating;
      TextView communityAverageRating = ViewBindings.findChildViewById(rootView, id);
      if (communityAverageRating == null) {
        break missingId;
      }

      id = R.id.communityBookCover;
      ImageView communityBookCover = ViewBindings.findChildViewById(rootView, id);
      if (communityBookCover == null) {
        break missingId;
      }

      id = R.id.communityBookTitle;
      TextView communityBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (communityBookTitle == null) {
        break missingId;
      }

      id = R.id.communityEmptyText;
      TextView communityEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (communityEmptyText == null) {
        break missingId;
      }

      id = R.id.communityPostStatus;
      TextView communityPostStatus = ViewBindings.findChildViewById(rootView, id);
      if (communityPostStatus == null) {
        break missingId;
      }

      id = R.id.communityProgress;
      ProgressBar communityProgress = ViewBindings.findChildViewById(rootView, id);
      if (communityProgress == null) {
        break missingId;
      }

      id = R.id.communityRatingDistribution;
      TextView communityRatingDistribution = ViewBindings.findChildViewById(rootView, id);
      if (communityRatingDistribution == null) {
        break missingId;
      }

      id = R.id.communityRecommend;
      TextView communityRecommend = ViewBindings.findChildViewById(rootView, id);
      if (communityRecommend == null) {
        break missingId;
      }

      id = R.id.communityStars;
      TextView communityStars = ViewBindings.findChildViewById(rootView, id);
      if (communityStars == null) {
        break missingId;
      }

      id = R.id.communitySummaryCounts;
      TextView communitySummaryCounts = ViewBindings.findChildViewById(rootView, id);
      if (communitySummaryCounts == null) {
        break missingId;
      }

      id = R.id.communityToolbar;
      MaterialToolbar communityToolbar = ViewBindings.findChildViewById(rootView, id);
      if (communityToolbar == null) {
        break missingId;
      }

      id = R.id.excerptChapterInput;
      EditText excerptChapterInput = ViewBindings.findChildViewById(rootView, id);
      if (excerptChapterInput == null) {
        break missingId;
      }

      id = R.id.excerptComposerCard;
      MaterialCardView excerptComposerCard = ViewBindings.findChildViewById(rootView, id);
      if (excerptComposerCard == null) {
        break missingId;
      }

      id = R.id.excerptLimitText;
      TextView excerptLimitText = ViewBindings.findChildViewById(rootView, id);
      if (excerptLimitText == null) {
        break missingId;
      }

      id = R.id.excerptSortSpinner;
      Spinner excerptSortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (excerptSortSpinner == null) {
        break missingId;
      }

      id = R.id.excerptTextInput;
      EditText excerptTextInput = ViewBindings.findChildViewById(rootView, id);
      if (excerptTextInput == null) {
        break missingId;
      }

      id = R.id.excerptsContainer;
      LinearLayout excerptsContainer = ViewBindings.findChildViewById(rootView, id);
      if (excerptsContainer == null) {
        break missingId;
      }

      id = R.id.excerptsSection;
      LinearLayout excerptsSection = ViewBindings.findChildViewById(rootView, id);
      if (excerptsSection == null) {
        break missingId;
      }

      id = R.id.reviewComposerCard;
      MaterialCardView reviewComposerCard = ViewBindings.findChildViewById(rootView, id);
      if (reviewComposerCard == null) {
        break missingId;
      }

      id = R.id.reviewProgressBar;
      SeekBar reviewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (reviewProgressBar == null) {
        break missingId;
      }

      id = R.id.reviewProgressValue;
      TextView reviewProgressValue = ViewBindings.findChildViewById(rootView, id);
      if (reviewProgressValue == null) {
        break missingId;
      }

      id = R.id.reviewRatingBar;
      RatingBar reviewRatingBar = ViewBindings.findChildViewById(rootView, id);
      if (reviewRatingBar == null) {
        break missingId;
      }

      id = R.id.reviewRecommendCheck;
      CheckBox reviewRecommendCheck = ViewBindings.findChildViewById(rootView, id);
      if (reviewRecommendCheck == null) {
        break missingId;
      }

      id = R.id.reviewSortSpinner;
      Spinner reviewSortSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reviewSortSpinner == null) {
        break missingId;
      }

      id = R.id.reviewSpoilerCheck;
      CheckBox reviewSpoilerCheck = ViewBindings.findChildViewById(rootView, id);
      if (reviewSpoilerCheck == null) {
        break missingId;
      }

      id = R.id.reviewTextInput;
      EditText reviewTextInput = ViewBindings.findChildViewById(rootView, id);
      if (reviewTextInput == null) {
        break missingId;
      }

      id = R.id.reviewTitleInput;
      EditText reviewTitleInput = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitleInput == null) {
        break missingId;
      }

      id = R.id.reviewVersionSpinner;
      Spinner reviewVersionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (reviewVersionSpinner == null) {
        break missingId;
      }

      id = R.id.reviewsContainer;
      LinearLayout reviewsContainer = ViewBindings.findChildViewById(rootView, id);
      if (reviewsContainer == null) {
        break missingId;
      }

      id = R.id.reviewsSection;
      LinearLayout reviewsSection = ViewBindings.findChildViewById(rootView, id);
      if (reviewsSection == null) {
        break missingId;
      }

      id = R.id.submitExcerptButton;
      MaterialButton submitExcerptButton = ViewBindings.findChildViewById(rootView, id);
      if (submitExcerptButton == null) {
        break missingId;
      }

      id = R.id.submitReviewButton;
      MaterialButton submitReviewButton = ViewBindings.findChildViewById(rootView, id);
      if (submitReviewButton == null) {
        break missingId;
      }

      id = R.id.tabExcerpts;
      MaterialButton tabExcerpts = ViewBindings.findChildViewById(rootView, id);
      if (tabExcerpts == null) {
        break missingId;
      }

      id = R.id.tabReviews;
      MaterialButton tabReviews = ViewBindings.findChildViewById(rootView, id);
      if (tabReviews == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root element is another type, even when
      // every child lookup above succeeded.
      return new ActivityBookCommunityBinding((LinearLayout) rootView, communityAverageRating,
          communityBookCover, communityBookTitle, communityEmptyText, communityPostStatus,
          communityProgress, communityRatingDistribution, communityRecommend, communityStars,
          communitySummaryCounts, communityToolbar, excerptChapterInput, excerptComposerCard,
          excerptLimitText, excerptSortSpinner, excerptTextInput, excerptsContainer, excerptsSection,
          reviewComposerCard, reviewProgressBar, reviewProgressValue, reviewRatingBar,
          reviewRecommendCheck, reviewSortSpinner, reviewSpoilerCheck, reviewTextInput,
          reviewTitleInput, reviewVersionSpinner, reviewsContainer, reviewsSection,
          submitExcerptButton, submitReviewButton, tabExcerpts, tabReviews);
    }
    // Reached only through a break, with id set to the view that was not found. The name has the
    // form "ir.callarex.app:id/communityStars".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing means a caller never receives a partly filled binding; for example a layout without
    // reviewTitleInput yields "Missing required view with ID:
    // ir.callarex.app:id/reviewTitleInput".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
