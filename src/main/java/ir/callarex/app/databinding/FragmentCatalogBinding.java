/*
 * Holds direct, typed references to the views of the catalog screen layout, so callers reach each
 * view through a field instead of looking it up by id. Control enters through either inflate
 * overload, which inflates R.layout.fragment_catalog and passes the result to bind, or through
 * bind directly with a view tree that is already inflated. bind looks up each of the thirty-five
 * child views by id in a fixed order and stops at the first one missing, throwing with that view's
 * resource name. Only when all are found does it call the private constructor, which assigns every
 * final field once.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import ir.callarex.app.R;

public final class FragmentCatalogBinding implements ViewBinding {
/**
 * Root of the inflated layout. bind casts the view it is given to FrameLayout, so this is that
 * same object, and getRoot returns it.
 */
@NonNull
private final FrameLayout rootView;

/**
 * This and the other public fields below are the child views that bind found by id. Each is
 * non-null once the object exists, because bind throws rather than construct with a missing view.
 */
@NonNull
public final MaterialButton allAuthorsButton;

@NonNull
public final Chip catalogAccessAll;

@NonNull
public final ChipGroup catalogAccessChips;

@NonNull
public final Chip catalogAccessFree;

@NonNull
public final Chip catalogAccessPaid;

@NonNull
public final Chip catalogAccessSubscription;

@NonNull
public final LinearLayout catalogAdvancedFilters;

@NonNull
public final MaterialButton catalogAuthorFilter;

@NonNull
public final LinearLayout catalogEmptyState;

@NonNull
public final TextView catalogFiltersToggle;

@NonNull
public final Chip catalogFormatAll;

@NonNull
public final Chip catalogFormatAudio;

@NonNull
public final ChipGroup catalogFormatChips;

@NonNull
public final Chip catalogFormatComic;

@NonNull
public final Chip catalogFormatPodcast;

@NonNull
public final Chip catalogFormatText;

@NonNull
public final MaterialButton catalogGenreFilter;

@NonNull
public final RecyclerView catalogGroupList;

@NonNull
public final LinearLayout catalogLinearLayout;

@NonNull
public final TextView catalogLoadingMessage;

@NonNull
public final RecyclerView catalogNavigationList;

@NonNull
public final ProgressBar catalogProgressBar;

@NonNull
public final RecyclerView catalogPublicationsList;

@NonNull
public final MaterialButton catalogPublisherFilter;

@NonNull
public final MaterialButton catalogResetFilters;

@NonNull
public final TextView catalogResultCount;

@NonNull
public final RecyclerView catalogScrollList;

@NonNull
public final AppCompatAutoCompleteTextView catalogSearchInput;

@NonNull
public final TextInputLayout catalogSearchLayout;

@NonNull
public final RecyclerView catalogShowcaseList;

@NonNull
public final RecyclerView featuredAuthorsList;

@NonNull
public final ProgressBar featuredAuthorsProgress;

@NonNull
public final MaterialButton featuredAuthorsRetry;

@NonNull
public final LinearLayout featuredAuthorsSection;

@NonNull
public final TextView featuredAuthorsState;

/**
 * Private, so instances come only from bind. It assigns the references as given without checking
 * them, relying on bind having already rejected any missing view.
 */
private FragmentCatalogBinding(@NonNull FrameLayout rootView,
    @NonNull MaterialButton allAuthorsButton, @NonNull Chip catalogAccessAll,
    @NonNull ChipGroup catalogAccessChips, @NonNull Chip catalogAccessFree,
    @NonNull Chip catalogAccessPaid, @NonNull Chip catalogAccessSubscription,
    @NonNull LinearLayout catalogAdvancedFilters, @NonNull MaterialButton catalogAuthorFilter,
    @NonNull LinearLayout catalogEmptyState, @NonNull TextView catalogFiltersToggle,
    @NonNull Chip catalogFormatAll, @NonNull Chip catalogFormatAudio,
    @NonNull ChipGroup catalogFormatChips, @NonNull Chip catalogFormatComic,
    @NonNull Chip catalogFormatPodcast, @NonNull Chip catalogFormatText,
    @NonNull MaterialButton catalogGenreFilter, @NonNull RecyclerView catalogGroupList,
    @NonNull LinearLayout catalogLinearLayout, @NonNull TextView catalogLoadingMessage,
    @NonNull RecyclerView catalogNavigationList, @NonNull ProgressBar catalogProgressBar,
    @NonNull RecyclerView catalogPublicationsList, @NonNull MaterialButton catalogPublisherFilter,
    @NonNull MaterialButton catalogResetFilters, @NonNull TextView catalogResultCount,
    @NonNull RecyclerView catalogScrollList,
    @NonNull AppCompatAutoCompleteTextView catalogSearchInput,
    @NonNull TextInputLayout catalogSearchLayout, @NonNull RecyclerView catalogShowcaseList,
    @NonNull RecyclerView featuredAuthorsList, @NonNull ProgressBar featuredAuthorsProgress,
    @NonNull MaterialButton featuredAuthorsRetry, @NonNull LinearLayout featuredAuthorsSection,
    @NonNull TextView featuredAuthorsState) {
  this.rootView = rootView;
  this.allAuthorsButton = allAuthorsButton;
  this.catalogAccessAll = catalogAccessAll;
  this.catalogAccessChips = catalogAccessChips;
  this.catalogAccessFree = catalogAccessFree;
  this.catalogAccessPaid = catalogAccessPaid;
  this.catalogAccessSubscription = catalogAccessSubscription;
  this.catalogAdvancedFilters = catalogAdvancedFilters;
  this.catalogAuthorFilter = catalogAuthorFilter;
  this.catalogEmptyState = catalogEmptyState;
  this.catalogFiltersToggle = catalogFiltersToggle;
  this.catalogFormatAll = catalogFormatAll;
  this.catalogFormatAudio = catalogFormatAudio;
  this.catalogFormatChips = catalogFormatChips;
  this.catalogFormatComic = catalogFormatComic;
  this.catalogFormatPodcast = catalogFormatPodcast;
  this.catalogFormatText = catalogFormatText;
  this.catalogGenreFilter = catalogGenreFilter;
  this.catalogGroupList = catalogGroupList;
  this.catalogLinearLayout = catalogLinearLayout;
  this.catalogLoadingMessage = catalogLoadingMessage;
  this.catalogNavigationList = catalogNavigationList;
  this.catalogProgressBar = catalogProgressBar;
  this.catalogPublicationsList = catalogPublicationsList;
  this.catalogPublisherFilter = catalogPublisherFilter;
  this.catalogResetFilters = catalogResetFilters;
  this.catalogResultCount = catalogResultCount;
  this.catalogScrollList = catalogScrollList;
  this.catalogSearchInput = catalogSearchInput;
  this.catalogSearchLayout = catalogSearchLayout;
  this.catalogShowcaseList = catalogShowcaseList;
  this.featuredAuthorsList = featuredAuthorsList;
  this.featuredAuthorsProgress = featuredAuthorsProgress;
  this.featuredAuthorsRetry = featuredAuthorsRetry;
  this.featuredAuthorsSection = featuredAuthorsSection;
  this.featuredAuthorsState = featuredAuthorsState;
}

/**
 * Returns the same root view that was passed to bind, typed as FrameLayout rather than plain View.
 */
@Override
@NonNull
public FrameLayout getRoot() {
  return rootView;
}

/**
 * Convenience overload that inflates with no parent and no attachment, so layout parameters
 * declared on the root in XML have no parent to resolve against and are not applied.
 */
@NonNull
public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

/**
 * Inflates the catalog layout and binds it. When attachToParent is true, parent must be non-null,
 * because the new view is added to it directly.
 */
@NonNull
public static FragmentCatalogBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Passing parent lets the inflater build layout params from it, while passing false stops
  // inflate from attaching and returning parent instead. As a result, root is always the layout's
  // own top view, which bind needs for its FrameLayout cast.
  View root = inflater.inflate(R.layout.fragment_catalog, parent, false);
  // Attaching here, after inflation, has the same end result as letting the inflater attach, but
  // the reference handed to bind still points at the layout root.
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

/**
 * Binds an already-inflated view tree by looking up each required child by id beneath rootView.
 * The first one not found aborts binding with a NullPointerException naming that id, so a layout
 * missing any of these views fails at once instead of leaving a null field. rootView must be a
 * FrameLayout, or the final cast throws ClassCastException.
 */
@NonNull
public static FragmentCatalogBinding bind(@NonNull View rootView) {
  // Declared outside the labeled block so that, after a break, it still holds the id of the lookup
  // that failed and the error message can name it.
  int id;
  // Leaving this block by break skips the constructor call and falls through to the throw below.
  // The block's end cannot be reached without returning, so a break is the only way onto the error
  // path.
  missingId: {
    // Lookups run in this fixed order, and if several views are missing, only the first in this
    // order is reported. For example, if both allAuthorsButton and featuredAuthorsState are
    // absent, the message names allAuthorsButton.
    id = R.id.allAuthorsButton;
    MaterialButton allAuthorsButton = ViewBindings.findChildViewById(rootView, id);
    if (allAuthorsButton == null) {
      break missingId;
    }

    id = R.id.catalogAccessAll;
    Chip catalogAccessAll = ViewBindings.findChildViewById(rootView, id);
    if (catalogAccessAll == null) {
      break missingId;
    }

    id = R.id.catalogAccessChips;
    ChipGroup catalogAccessChips = ViewBindings.findChildViewById(rootView, id);
    if (catalogAccessChips == null) {
      break missingId;
    }

    id = R.id.catalogAccessFree;
    Chip catalogAccessFree = ViewBindings.findChildViewById(rootView, id);
    if (catalogAccessFree == null) {
      break missingId;
    }

    id = R.id.catalogAccessPaid;
    Chip catalogAccessPaid = ViewBindings.findChildViewById(rootView, id);
    if (catalogAccessPaid == null) {
      break missingId;
    }

    id = R.id.catalogAccessSubscription;
    Chip catalogAccessSubscription = ViewBindings.findChildViewById(rootView, id);
    if (catalogAccessSubscription == null) {
      break missingId;
    }

    id = R.id.catalogAdvancedFilters;
    LinearLayout catalogAdvancedFilters = ViewBindings.findChildViewById(rootView, id);
    if (catalogAdvancedFilters == null) {
      break missingId;
    }

    id = R.id.catalogAuthorFilter;
    MaterialButton catalogAuthorFilter = ViewBindings.findChildViewById(rootView, id);
    if (catalogAuthorFilter == null) {
      break missingId;
    }

    id = R.id.catalogEmptyState;
    LinearLayout catalogEmptyState = ViewBindings.findChildViewById(rootView, id);
    if (catalogEmptyState == null) {
      break missingId;
    }

    id = R.id.catalogFiltersToggle;
    TextView catalogFiltersToggle = ViewBindings.findChildViewById(rootView, id);
    if (catalogFiltersToggle == null) {
      break missingId;
    }

    id = R.id.catalogFormatAll;
    Chip catalogFormatAll = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatAll == null) {
      break missingId;
    }

    id = R.id.catalogFormatAudio;
    Chip catalogFormatAudio = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatAudio == null) {
      break missingId;
    }

    id = R.id.catalogFormatChips;
    ChipGroup catalogFormatChips = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatChips == null) {
      break missingId;
    }

    id = R.id.catalogFormatComic;
    Chip catalogFormatComic = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatComic == null) {
      break missingId;
    }

    id = R.id.catalogFormatPodcast;
    Chip catalogFormatPodcast = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatPodcast == null) {
      break missingId;
    }

    id = R.id.catalogFormatText;
    Chip catalogFormatText = ViewBindings.findChildViewById(rootView, id);
    if (catalogFormatText == null) {
      break missingId;
    }

    id = R.id.catalogGenreFilter;
    MaterialButton catalogGenreFilter = ViewBindings.findChildViewById(rootView, id);
    if (catalogGenreFilter == null) {
      break missingId;
    }

    // The resource id name here contains an underscore that the field name lacks. This reference
    // and the other catalog_ ids below must match the layout's ids exactly, while the fields keep
    // their own names.
    id = R.id.catalog_GroupList;
    RecyclerView catalogGroupList = ViewBindings.findChildViewById(rootView, id);
    if (catalogGroupList == null) {
      break missingId;
    }

    id = R.id.catalog_LinearLayout;
    LinearLayout catalogLinearLayout = ViewBindings.findChildViewById(rootView, id);
    if (catalogLinearLayout == null) {
      break missingId;
    }

    id = R.id.catalog_LoadingMessage;
    TextView catalogLoadingMessage = ViewBindings.findChildViewById(rootView, id);
    if (catalogLoadingMessage == null) {
      break missingId;
    }

    id = R.id.catalog_NavigationList;
    RecyclerView catalogNavigationList = ViewBindings.findChildViewById(rootView, id);
    if (catalogNavigationList == null) {
      break missingId;
    }

    id = R.id.catalog_ProgressBar;
    ProgressBar catalogProgressBar = ViewBindings.findChildViewById(rootView, id);
    if (catalogProgressBar == null) {
      break missingId;
    }

    id = R.id.catalog_PublicationsList;
    RecyclerView catalogPublicationsList = ViewBindings.findChildViewById(rootView, id);
    if (catalogPublicationsList == null) {
      break missingId;
    }

    id = R.id.catalogPublisherFilter;
    MaterialButton catalogPublisherFilter = ViewBindings.findChildViewById(rootView, id);
    if (catalogPublisherFilter == null) {
      break missingId;
    }

    id = R.id.catalogResetFilters;
    MaterialButton catalogResetFilters = ViewBindings.findChildViewById(rootView, id);
    if (catalogResetFilters == null) {
      break missingId;
    }

    id = R.id.catalogResultCount;
    TextView catalogResultCount = ViewBindings.findChildViewById(rootView, id);
    if (catalogResultCount == null) {
      break missingId;
    }

    id = R.id.catalogScrollList;
    RecyclerView catalogScrollList = ViewBindings.findChildViewById(rootView, id);
    if (catalogScrollList == null) {
      break missingId;
    }

    id = R.id.catalogSearchInput;
    AppCompatAutoCompleteTextView catalogSearchInput = ViewBindings.findChildViewById(rootView, id);
    if (catalogSearchInput == null) {
      break missingId;
    }

    id = R.id.catalogSearchLayout;
    TextInputLayout catalogSearchLayout = ViewBindings.findChildViewById(rootView, id);
    if (catalogSearchLayout == null) {
      break missingId;
    }

    id = R.id.catalogShowcaseList;
    RecyclerView catalogShowcaseList = ViewBindings.findChildViewById(rootView, id);
    if (catalogShowcaseList == null) {
      break missingId;
    }

    id = R.id.featuredAuthorsList;
    RecyclerView featuredAuthorsList = ViewBindings.findChildViewById(rootView, id);
    if (featuredAuthorsList == null) {
      break missingId;
    }

    id = R.id.featuredAuthorsProgress;
    ProgressBar featuredAuthorsProgress = ViewBindings.findChildViewById(rootView, id);
    if (featuredAuthorsProgress == null) {
      break missingId;
    }

    id = R.id.featuredAuthorsRetry;
    MaterialButton featuredAuthorsRetry = ViewBindings.findChildViewById(rootView, id);
    if (featuredAuthorsRetry == null) {
      break missingId;
    }

    id = R.id.featuredAuthorsSection;
    LinearLayout featuredAuthorsSection = ViewBindings.findChildViewById(rootView, id);
    if (featuredAuthorsSection == null) {
      break missingId;
    }

    id = R.id.featuredAuthorsState;
    TextView featuredAuthorsState = ViewBindings.findChildViewById(rootView, id);
    if (featuredAuthorsState == null) {
      break missingId;
    }

    // Reached only after all thirty-five lookups returned non-null. The cast assumes the layout's
    // top view is a FrameLayout.
    return new FragmentCatalogBinding((FrameLayout) rootView, allAuthorsButton, catalogAccessAll,
        catalogAccessChips, catalogAccessFree, catalogAccessPaid, catalogAccessSubscription,
        catalogAdvancedFilters, catalogAuthorFilter, catalogEmptyState, catalogFiltersToggle,
        catalogFormatAll, catalogFormatAudio, catalogFormatChips, catalogFormatComic,
        catalogFormatPodcast, catalogFormatText, catalogGenreFilter, catalogGroupList,
        catalogLinearLayout, catalogLoadingMessage, catalogNavigationList, catalogProgressBar,
        catalogPublicationsList, catalogPublisherFilter, catalogResetFilters, catalogResultCount,
        catalogScrollList, catalogSearchInput, catalogSearchLayout, catalogShowcaseList,
        featuredAuthorsList, featuredAuthorsProgress, featuredAuthorsRetry, featuredAuthorsSection,
        featuredAuthorsState);
  }
  // id still holds the value set just before the failing lookup. getResourceName turns it into the
  // full resource name, in package:type/entry form, for the message.
  String missingId = rootView.getResources().getResourceName(id);
  // Throwing here surfaces a missing view as a crash at bind time, not later when a field would be
  // dereferenced.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
