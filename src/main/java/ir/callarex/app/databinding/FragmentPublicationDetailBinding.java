/*
 * Builds a typed holder for the views of the `fragment_publication_detail` layout, whose root must
 * be a `ScrollView`. Callers either inflate the layout through one of the two `inflate` overloads,
 * which both end in `bind`, or pass an already inflated root straight to `bind`. `bind` looks up
 * every required view by id under that root, one after another, and hands them all to the private
 * constructor in a fixed order. If any lookup finds nothing, no object is built and a
 * `NullPointerException` names the first missing id. The resulting object only stores references;
 * the views themselves stay owned by the inflated hierarchy.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

/**
 * Instances come only from `bind`, since the constructor is private, so every field of one object
 * points into the same inflated tree, and holding the object keeps all of those views referenced.
 */
public final class FragmentPublicationDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through `getRoot`; `bind` stores this same instance in
   * `detailScrollView` too, so the two fields always refer to one object.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public final fields are read directly by callers and never reassigned; the non-null
   * marking holds because `bind` builds an object only after every lookup has returned a view.
   */
  @NonNull
  public final MaterialButton btnBuyOrRead;

  @NonNull
  public final MaterialButton btnBuyPhysical;

  @NonNull
  public final MaterialButton btnGiftBook;

  /**
   * Each field's declared class must match, or be a supertype of, the view class the layout uses
   * under the matching id, because `bind` assigns the lookup result to a variable of exactly this
   * type.
   */
  @NonNull
  public final TextView catalogDetailAuthorText;

  @NonNull
  public final ImageView catalogDetailCoverImage;

  @NonNull
  public final TextView catalogDetailDescriptionText;

  @NonNull
  public final TextView catalogDetailIdentifierText;

  @NonNull
  public final TextView catalogDetailLanguageText;

  @NonNull
  public final TextView catalogDetailPagesText;

  @NonNull
  public final TextView catalogDetailPriceText;

  @NonNull
  public final TextView catalogDetailPublishedText;

  @NonNull
  public final TextView catalogDetailPublisherText;

  @NonNull
  public final TextView catalogDetailSubjectText;

  @NonNull
  public final TextView catalogDetailSubtitleText;

  @NonNull
  public final TextView catalogDetailTitleText;

  @NonNull
  public final TextView catalogDetailTranslatorText;

  @NonNull
  public final TextView comingSoonBadge;

  @NonNull
  public final MaterialCardView communityCard;

  @NonNull
  public final TextView communityCardAverage;

  @NonNull
  public final TextView communityCardExcerpts;

  @NonNull
  public final TextView communityCardRatings;

  @NonNull
  public final TextView communityCardRecommend;

  @NonNull
  public final TextView communityCardReviews;

  @NonNull
  public final TextView communityCardStars;

  @NonNull
  public final TextView communityCardStatus;

  @NonNull
  public final MaterialButton communityOpenExcerptsButton;

  @NonNull
  public final MaterialButton communityOpenReviewsButton;

  @NonNull
  public final LinearLayout communityTopExcerptBlock;

  @NonNull
  public final TextView communityTopExcerptText;

  @NonNull
  public final LinearLayout communityTopReviewBlock;

  @NonNull
  public final TextView communityTopReviewText;

  @NonNull
  public final LinearLayout detailAuthorRow;

  @NonNull
  public final LinearLayout detailContainer;

  @NonNull
  public final LinearLayout detailIdentifierRow;

  @NonNull
  public final LinearLayout detailLanguageRow;

  @NonNull
  public final LinearLayout detailPagesRow;

  @NonNull
  public final LinearLayout detailPublishedRow;

  @NonNull
  public final LinearLayout detailPublisherRow;

  /**
   * Not found by id like the other fields: it is the root view itself, cast in `bind`, so anything
   * done through it also acts on `getRoot()`.
   */
  @NonNull
  public final ScrollView detailScrollView;

  @NonNull
  public final LinearLayout detailSubjectRow;

  @NonNull
  public final LinearLayout detailTranslatorRow;

  @NonNull
  public final MaterialButton downloadCancelButton;

  @NonNull
  public final LinearLayout downloadPanel;

  @NonNull
  public final TextView downloadPercent;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final TextView downloadStatus;

  @NonNull
  public final MaterialCardView metadataCard;

  @NonNull
  public final TextView physicalCardPrice;

  @NonNull
  public final TextView physicalCardStatus;

  @NonNull
  public final TextView physicalCardStock;

  @NonNull
  public final MaterialCardView physicalPurchaseCard;

  @NonNull
  public final MaterialCardView purchaseActions;

  @NonNull
  public final TextView purchaseStatusText;

  @NonNull
  public final MaterialButton sampleButton;

  @NonNull
  public final MaterialButton sharePublicationButton;

  /**
   * Parameter order must match the argument order at the single call in `bind`; many neighbouring
   * parameters share the `TextView` or `LinearLayout` type, so swapping two of them would still
   * compile but wire the wrong view to a field.
   */
  private FragmentPublicationDetailBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnBuyOrRead, @NonNull MaterialButton btnBuyPhysical,
      @NonNull MaterialButton btnGiftBook, @NonNull TextView catalogDetailAuthorText,
      @NonNull ImageView catalogDetailCoverImage,
      @NonNull TextView catalogDetailDescriptionText, @NonNull TextView catalogDetailIdentifierText,
      @NonNull TextView catalogDetailLanguageText, @NonNull TextView catalogDetailPagesText,
      @NonNull TextView catalogDetailPriceText, @NonNull TextView catalogDetailPublishedText,
      @NonNull TextView catalogDetailPublisherText, @NonNull TextView catalogDetailSubjectText,
      @NonNull TextView catalogDetailSubtitleText, @NonNull TextView catalogDetailTitleText,
      @NonNull TextView catalogDetailTranslatorText, @NonNull TextView comingSoonBadge,
      @NonNull MaterialCardView communityCard, @NonNull TextView communityCardAverage,
      @NonNull TextView communityCardExcerpts, @NonNull TextView communityCardRatings,
      @NonNull TextView communityCardRecommend, @NonNull TextView communityCardReviews,
      @NonNull TextView communityCardStars, @NonNull TextView communityCardStatus,
      @NonNull MaterialButton communityOpenExcerptsButton,
      @NonNull MaterialButton communityOpenReviewsButton,
      @NonNull LinearLayout communityTopExcerptBlock, @NonNull TextView communityTopExcerptText,
      @NonNull LinearLayout communityTopReviewBlock, @NonNull TextView communityTopReviewText,
      @NonNull LinearLayout detailAuthorRow, @NonNull LinearLayout detailContainer,
      @NonNull LinearLayout detailIdentifierRow, @NonNull LinearLayout detailLanguageRow,
      @NonNull LinearLayout detailPagesRow, @NonNull LinearLayout detailPublishedRow,
      @NonNull LinearLayout detailPublisherRow, @NonNull ScrollView detailScrollView,
      @NonNull LinearLayout detailSubjectRow, @NonNull LinearLayout detailTranslatorRow,
      @NonNull MaterialButton downloadCancelButton, @NonNull LinearLayout downloadPanel,
      @NonNull TextView downloadPercent, @NonNull ProgressBar downloadProgress,
      @NonNull TextView downloadStatus, @NonNull MaterialCardView metadataCard,
      @NonNull TextView physicalCardPrice, @NonNull TextView physicalCardStatus,
      @NonNull TextView physicalCardStock, @NonNull MaterialCardView physicalPurchaseCard,
      @NonNull MaterialCardView purchaseActions, @NonNull TextView purchaseStatusText,
      @NonNull MaterialButton sampleButton, @NonNull MaterialButton sharePublicationButton) {
    // Plain assignments with no checks; the constructor relies on `bind` having already rejected
    // any missing view.
    this.rootView = rootView;
    this.btnBuyOrRead = btnBuyOrRead;
    this.btnBuyPhysical = btnBuyPhysical;
    this.btnGiftBook = btnGiftBook;
    this.catalogDetailAuthorText = catalogDetailAuthorText;
    this.catalogDetailCoverImage = catalogDetailCoverImage;
    this.catalogDetailDescriptionText = catalogDetailDescriptionText;
    this.catalogDetailIdentifierText = catalogDetailIdentifierText;
    this.catalogDetailLanguageText = catalogDetailLanguageText;
    this.catalogDetailPagesText = catalogDetailPagesText;
    this.catalogDetailPriceText = catalogDetailPriceText;
    this.catalogDetailPublishedText = catalogDetailPublishedText;
    this.catalogDetailPublisherText = catalogDetailPublisherText;
    this.catalogDetailSubjectText = catalogDetailSubjectText;
    this.catalogDetailSubtitleText = catalogDetailSubtitleText;
    this.catalogDetailTitleText = catalogDetailTitleText;
    this.catalogDetailTranslatorText = catalogDetailTranslatorText;
    this.comingSoonBadge = comingSoonBadge;
    this.communityCard = communityCard;
    this.communityCardAverage = communityCardAverage;
    this.communityCardExcerpts = communityCardExcerpts;
    this.communityCardRatings = communityCardRatings;
    this.communityCardRecommend = communityCardRecommend;
    this.communityCardReviews = communityCardReviews;
    this.communityCardStars = communityCardStars;
    this.communityCardStatus = communityCardStatus;
    this.communityOpenExcerptsButton = communityOpenExcerptsButton;
    this.communityOpenReviewsButton = communityOpenReviewsButton;
    this.communityTopExcerptBlock = communityTopExcerptBlock;
    this.communityTopExcerptText = communityTopExcerptText;
    this.communityTopReviewBlock = communityTopReviewBlock;
    this.communityTopReviewText = communityTopReviewText;
    this.detailAuthorRow = detailAuthorRow;
    this.detailContainer = detailContainer;
    this.detailIdentifierRow = detailIdentifierRow;
    this.detailLanguageRow = detailLanguageRow;
    this.detailPagesRow = detailPagesRow;
    this.detailPublishedRow = detailPublishedRow;
    this.detailPublisherRow = detailPublisherRow;
    this.detailScrollView = detailScrollView;
    this.detailSubjectRow = detailSubjectRow;
    this.detailTranslatorRow = detailTranslatorRow;
    this.downloadCancelButton = downloadCancelButton;
    this.downloadPanel = downloadPanel;
    this.downloadPercent = downloadPercent;
    this.downloadProgress = downloadProgress;
    this.downloadStatus = downloadStatus;
    this.metadataCard = metadataCard;
    this.physicalCardPrice = physicalCardPrice;
    this.physicalCardStatus = physicalCardStatus;
    this.physicalCardStock = physicalCardStock;
    this.physicalPurchaseCard = physicalPurchaseCard;
    this.purchaseActions = purchaseActions;
    this.purchaseStatusText = purchaseStatusText;
    this.sampleButton = sampleButton;
    this.sharePublicationButton = sharePublicationButton;
  }

  /**
   * Declares `ScrollView` instead of the `View` named by the `ViewBinding` interface, a covariant
   * return, so callers can scroll the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is not attached;
   * the caller must add `getRoot()` to a hierarchy itself.
   */
  @NonNull
  public static FragmentPublicationDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and `false`, which keeps the null parent from ever reaching
    // `addView` in the overload below.
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when `attachToParent` is true, `parent` must be non-null, otherwise
   * `parent.addView` throws a `NullPointerException` after inflation has already happened.
   */
  @NonNull
  public static FragmentPublicationDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing `false` here keeps `LayoutInflater` from attaching the root, while a non-null parent
    // still supplies its layout params; attachment is then done explicitly below, so one path
    // serves both cases.
    View root = inflater.inflate(R.layout.fragment_publication_detail, parent, false);
    if (attachToParent) {
      // The view is added before `bind` runs, which does not matter to the lookups because they
      // search only below `root`, not through the parent.
      parent.addView(root);
    }
    // If `bind` throws here with `attachToParent` true, the root has already been added to
    // `parent` and stays there; no binding is returned for it.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere: `rootView` must be a `ScrollView` that contains
   * every required id below it. Each call builds a new object, and nothing is cached between
   * calls.
   */
  @NonNull
  public static FragmentPublicationDetailBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // `break missingId` jumps to the first statement after this block, which is the error path
    // that reads `id`; reaching the end of the block normally is impossible because it ends in a
    // `return`.
    missingId: {
      // `id` is set before each lookup so that, on a break, it still holds the id of the view that
      // failed; for example, if `btnBuyOrRead` is found but `btnBuyPhysical` is not, `id` equals
      // `R.id.btnBuyPhysical` when control leaves the block.
      id = R.id.btnBuyOrRead;
      // `ViewBindings.findChildViewById` searches the children of `rootView` and their
      // descendants, and its generic return type makes this assignment a cast. A view of the wrong
      // class therefore throws `ClassCastException` here, not the missing-id exception.
      MaterialButton btnBuyOrRead = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyOrRead == null) {
        break missingId;
      }

      id = R.id.btnBuyPhysical;
      MaterialButton btnBuyPhysical = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyPhysical == null) {
        break missingId;
      }

      id = R.id.btnGiftBook;
      MaterialButton btnGiftBook = ViewBindings.findChildViewById(rootView, id);
      if (btnGiftBook == null) {
        break missingId;
      }

      id = R.id.catalogDetailAuthorText;
      TextView catalogDetailAuthorText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailAuthorText == null) {
        break missingId;
      }

      id = R.id.catalogDetailCoverImage;
      ImageView catalogDetailCoverImage = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailCoverImage == null) {
        break missingId;
      }

      id = R.id.catalogDetailDescriptionText;
      TextView catalogDetailDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailDescriptionText == null) {
        break missingId;
      }

      id = R.id.catalogDetailIdentifierText;
      TextView catalogDetailIdentifierText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailIdentifierText == null) {
        break missingId;
      }

      id = R.id.catalogDetailLanguageText;
      TextView catalogDetailLanguageText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailLanguageText == null) {
        break missingId;
      }

      id = R.id.catalogDetailPagesText;
      TextView catalogDetailPagesText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailPagesText == null) {
        break missingId;
      }

      id = R.id.catalogDetailPriceText;
      TextView catalogDetailPriceText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailPriceText == null) {
        break missingId;
      }

      id = R.id.catalogDetailPublishedText;
      TextView catalogDetailPublishedText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailPublishedText == null) {
        break missingId;
      }

      id = R.id.catalogDetailPublisherText;
      TextView catalogDetailPublisherText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailPublisherText == null) {
        break missingId;
      }

      id = R.id.catalogDetailSubjectText;
      TextView catalogDetailSubjectText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailSubjectText == null) {
        break missingId;
      }

      id = R.id.catalogDetailSubtitleText;
      TextView catalogDetailSubtitleText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailSubtitleText == null) {
        break missingId;
      }

      id = R.id.catalogDetailTitleText;
      TextView catalogDetailTitleText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailTitleText == null) {
        break missingId;
      }

      id = R.id.catalogDetailTranslatorText;
      TextView catalogDetailTranslatorText = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailTranslatorText == null) {
        break missingId;
      }

      id = R.id.comingSoonBadge;
      TextView comingSoonBadge = ViewBindings.findChildViewById(rootView, id);
      if (comingSoonBadge == null) {
        break missingId;
      }

      // Containers and the views inside them are each looked up from `rootView` by their own id,
      // so how they are nested in the layout does not affect these lookups, only whether the id
      // exists somewhere below the root.
      id = R.id.communityCard;
      MaterialCardView communityCard = ViewBindings.findChildViewById(rootView, id);
      if (communityCard == null) {
        break missingId;
      }

      id = R.id.communityCardAverage;
      TextView communityCardAverage = ViewBindings.findChildViewById(rootView, id);
      if (communityCardAverage == null) {
        break missingId;
      }

      id = R.id.communityCardExcerpts;
      TextView communityCardExcerpts = ViewBindings.findChildViewById(rootView, id);
      if (communityCardExcerpts == null) {
        break missingId;
      }

      id = R.id.communityCardRatings;
      TextView communityCardRatings = ViewBindings.findChildViewById(rootView, id);
      if (communityCardRatings == null) {
        break missingId;
      }

      id = R.id.communityCardRecommend;
      TextView communityCardRecommend = ViewBindings.findChildViewById(rootView, id);
      if (communityCardRecommend == null) {
        break missingId;
      }

      id = R.id.communityCardReviews;
      TextView communityCardReviews = ViewBindings.findChildViewById(rootView, id);
      if (communityCardReviews == null) {
        break missingId;
      }

      id = R.id.communityCardStars;
      TextView communityCardStars = ViewBindings.findChildViewById(rootView, id);
      if (communityCardStars == null) {
        break missingId;
      }

      id = R.id.communityCardStatus;
      TextView communityCardStatus = ViewBindings.findChildViewById(rootView, id);
      if (communityCardStatus == null) {
        break missingId;
      }

      id = R.id.communityOpenExcerptsButton;
      MaterialButton communityOpenExcerptsButton = ViewBindings.findChildViewById(rootView, id);
      if (communityOpenExcerptsButton == null) {
        break missingId;
      }

      id = R.id.communityOpenReviewsButton;
      MaterialButton communityOpenReviewsButton = ViewBindings.findChildViewById(rootView, id);
      if (communityOpenReviewsButton == null) {
        break missingId;
      }

      // The block and the text inside it are checked separately; the block being present does not
      // imply the text is, so both checks are needed.
      id = R.id.communityTopExcerptBlock;
      LinearLayout communityTopExcerptBlock = ViewBindings.findChildViewById(rootView, id);
      if (communityTopExcerptBlock == null) {
        break missingId;
      }

      id = R.id.communityTopExcerptText;
      TextView communityTopExcerptText = ViewBindings.findChildViewById(rootView, id);
      if (communityTopExcerptText == null) {
        break missingId;
      }

      id = R.id.communityTopReviewBlock;
      LinearLayout communityTopReviewBlock = ViewBindings.findChildViewById(rootView, id);
      if (communityTopReviewBlock == null) {
        break missingId;
      }

      id = R.id.communityTopReviewText;
      TextView communityTopReviewText = ViewBindings.findChildViewById(rootView, id);
      if (communityTopReviewText == null) {
        break missingId;
      }

      id = R.id.detailAuthorRow;
      LinearLayout detailAuthorRow = ViewBindings.findChildViewById(rootView, id);
      if (detailAuthorRow == null) {
        break missingId;
      }

      id = R.id.detailContainer;
      LinearLayout detailContainer = ViewBindings.findChildViewById(rootView, id);
      if (detailContainer == null) {
        break missingId;
      }

      id = R.id.detailIdentifierRow;
      LinearLayout detailIdentifierRow = ViewBindings.findChildViewById(rootView, id);
      if (detailIdentifierRow == null) {
        break missingId;
      }

      id = R.id.detailLanguageRow;
      LinearLayout detailLanguageRow = ViewBindings.findChildViewById(rootView, id);
      if (detailLanguageRow == null) {
        break missingId;
      }

      id = R.id.detailPagesRow;
      LinearLayout detailPagesRow = ViewBindings.findChildViewById(rootView, id);
      if (detailPagesRow == null) {
        break missingId;
      }

      id = R.id.detailPublishedRow;
      LinearLayout detailPublishedRow = ViewBindings.findChildViewById(rootView, id);
      if (detailPublishedRow == null) {
        break missingId;
      }

      id = R.id.detailPublisherRow;
      LinearLayout detailPublisherRow = ViewBindings.findChildViewById(rootView, id);
      if (detailPublisherRow == null) {
        break missingId;
      }

      // Taken from the root without a lookup or null check, because `findChildViewById` looks only
      // among the root's descendants and would not match the root's own id. A root that is not a
      // `ScrollView` fails here with `ClassCastException`, before the remaining lookups run.
      ScrollView detailScrollView = (ScrollView) rootView;

      // Lookups resume after the cast; their order decides which id is reported when several views
      // are missing, since only the first one found missing is named.
      id = R.id.detailSubjectRow;
      LinearLayout detailSubjectRow = ViewBindings.findChildViewById(rootView, id);
      if (detailSubjectRow == null) {
        break missingId;
      }

      id = R.id.detailTranslatorRow;
      LinearLayout detailTranslatorRow = ViewBindings.findChildViewById(rootView, id);
      if (detailTranslatorRow == null) {
        break missingId;
      }

      // The download controls are required like everything else, so a layout without a download
      // section cannot be bound at all, even if the caller never uses these fields.
      id = R.id.downloadCancelButton;
      MaterialButton downloadCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadCancelButton == null) {
        break missingId;
      }

      id = R.id.downloadPanel;
      LinearLayout downloadPanel = ViewBindings.findChildViewById(rootView, id);
      if (downloadPanel == null) {
        break missingId;
      }

      id = R.id.downloadPercent;
      TextView downloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (downloadPercent == null) {
        break missingId;
      }

      // Typed as the base `ProgressBar`, so any subclass placed under this id in the layout also
      // passes the assignment cast.
      id = R.id.downloadProgress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.downloadStatus;
      TextView downloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (downloadStatus == null) {
        break missingId;
      }

      id = R.id.metadataCard;
      MaterialCardView metadataCard = ViewBindings.findChildViewById(rootView, id);
      if (metadataCard == null) {
        break missingId;
      }

      id = R.id.physicalCardPrice;
      TextView physicalCardPrice = ViewBindings.findChildViewById(rootView, id);
      if (physicalCardPrice == null) {
        break missingId;
      }

      id = R.id.physicalCardStatus;
      TextView physicalCardStatus = ViewBindings.findChildViewById(rootView, id);
      if (physicalCardStatus == null) {
        break missingId;
      }

      id = R.id.physicalCardStock;
      TextView physicalCardStock = ViewBindings.findChildViewById(rootView, id);
      if (physicalCardStock == null) {
        break missingId;
      }

      // Four lookups in this method return `MaterialCardView`, so mixing up their ids would
      // compile and pass at run time, yet bind the wrong card to a field.
      id = R.id.physicalPurchaseCard;
      MaterialCardView physicalPurchaseCard = ViewBindings.findChildViewById(rootView, id);
      if (physicalPurchaseCard == null) {
        break missingId;
      }

      id = R.id.purchaseActions;
      MaterialCardView purchaseActions = ViewBindings.findChildViewById(rootView, id);
      if (purchaseActions == null) {
        break missingId;
      }

      id = R.id.purchaseStatusText;
      TextView purchaseStatusText = ViewBindings.findChildViewById(rootView, id);
      if (purchaseStatusText == null) {
        break missingId;
      }

      id = R.id.sampleButton;
      MaterialButton sampleButton = ViewBindings.findChildViewById(rootView, id);
      if (sampleButton == null) {
        break missingId;
      }

      // This is the last check; reaching the `return` below means all the required lookups found a
      // view of the expected class.
      id = R.id.sharePublicationButton;
      MaterialButton sharePublicationButton = ViewBindings.findChildViewById(rootView, id);
      if (sharePublicationButton == null) {
        break missingId;
      }

      // `rootView` is cast again for the first argument, and `detailScrollView` is passed later as
      // that same object; the argument order must stay aligned with the constructor's parameter
      // list.
      return new FragmentPublicationDetailBinding((ScrollView) rootView, btnBuyOrRead, btnBuyPhysical,
          btnGiftBook, catalogDetailAuthorText, catalogDetailCoverImage,
          catalogDetailDescriptionText, catalogDetailIdentifierText, catalogDetailLanguageText,
          catalogDetailPagesText, catalogDetailPriceText, catalogDetailPublishedText,
          catalogDetailPublisherText, catalogDetailSubjectText, catalogDetailSubtitleText,
          catalogDetailTitleText, catalogDetailTranslatorText, comingSoonBadge, communityCard,
          communityCardAverage, communityCardExcerpts, communityCardRatings, communityCardRecommend,
          communityCardReviews, communityCardStars, communityCardStatus, communityOpenExcerptsButton,
          communityOpenReviewsButton, communityTopExcerptBlock, communityTopExcerptText,
          communityTopReviewBlock, communityTopReviewText, detailAuthorRow, detailContainer,
          detailIdentifierRow, detailLanguageRow, detailPagesRow, detailPublishedRow,
          detailPublisherRow, detailScrollView, detailSubjectRow, detailTranslatorRow,
          downloadCancelButton, downloadPanel, downloadPercent, downloadProgress, downloadStatus,
          metadataCard, physicalCardPrice, physicalCardStatus, physicalCardStock,
          physicalPurchaseCard, purchaseActions, purchaseStatusText, sampleButton,
          sharePublicationButton);
    }
    // Runs only after a `break`, so `id` is the first missing view's id; `getResourceName` turns
    // that integer into a name of the form package:id/entry so the message identifies the view
    // readably.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a `NullPointerException`, so a caller that wants to recover from a
    // layout lacking a view must catch that type; the message holds the resource name after the
    // fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
