/*
 * Gives typed access to the search screen: a ConstraintLayout root, a no-result label and a
 * results RecyclerView. bind looks up the two children by id and throws a NullPointerException
 * naming the first one absent; inflate always finishes through bind, so a returned binding has
 * every field set.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView noResultLabel;

  @NonNull
  public final ConstraintLayout searchOverlay;

  @NonNull
  public final RecyclerView searchRecyclerView;

  private FragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView noResultLabel, @NonNull ConstraintLayout searchOverlay,
      @NonNull RecyclerView searchRecyclerView) {
    this.rootView = rootView;
    this.noResultLabel = noResultLabel;
    this.searchOverlay = searchOverlay;
    this.searchRecyclerView = searchRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout parameters because attachment is off here; the addView below
    // does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id, so a break leaves id on the view that failed; the label is
    // checked before the recycler view, so when both are absent the label is the one reported.
    missingId: {
      id = R.id.noResultLabel;
      TextView noResultLabel = ViewBindings.findChildViewById(rootView, id);
      if (noResultLabel == null) {
        break missingId;
      }

      // No lookup here: the overlay is the root itself, so searchOverlay and getRoot() return the
      // same object.
      ConstraintLayout searchOverlay = (ConstraintLayout) rootView;

      id = R.id.search_recyclerView;
      RecyclerView searchRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (searchRecyclerView == null) {
        break missingId;
      }

      return new FragmentSearchBinding((ConstraintLayout) rootView, noResultLabel, searchOverlay,
          searchRecyclerView);
    }
    // Converts the numeric id into its resource name for the message; this lookup throws
    // Resources.NotFoundException if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
