/*
 * Binds the item_group_view layout, whose coordinator root holds a RecyclerView and an included
 * sub-layout. bind first finds the RecyclerView, then finds the included view and passes it to
 * ItemRecycleHorizontalBinding.bind. The nested binding is exposed as a field rather than as a
 * plain view. If either lookup here fails, bind throws a NullPointerException with the missing
 * ID's resource name.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class ItemGroupViewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView groupViewGroupLinks;

  /**
   * Not a view but a binding for the included layout; callers reach its views through this object
   * and its root through its getRoot.
   */
  @NonNull
  public final ItemRecycleHorizontalBinding groupViewGroupPublications;

  private ItemGroupViewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView groupViewGroupLinks,
      @NonNull ItemRecycleHorizontalBinding groupViewGroupPublications) {
    this.rootView = rootView;
    this.groupViewGroupLinks = groupViewGroupLinks;
    this.groupViewGroupPublications = groupViewGroupPublications;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGroupViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGroupViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params; attaching happens on the next lines,
    // and a true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.item_group_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGroupViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.groupView_groupLinks;
      RecyclerView groupViewGroupLinks = ViewBindings.findChildViewById(rootView, id);
      if (groupViewGroupLinks == null) {
        break missingId;
      }

      id = R.id.groupView_groupPublications;
      // Fetched as a plain View because only its presence is checked here; its own children are
      // resolved by the nested bind call.
      View groupViewGroupPublications = ViewBindings.findChildViewById(rootView, id);
      if (groupViewGroupPublications == null) {
        break missingId;
      }
      // Any view missing inside the included layout is reported by the nested bind, not by the
      // failure path below.
      ItemRecycleHorizontalBinding binding_groupViewGroupPublications = ItemRecycleHorizontalBinding.bind(groupViewGroupPublications);

      return new ItemGroupViewBinding((CoordinatorLayout) rootView, groupViewGroupLinks,
          binding_groupViewGroupPublications);
    }
    // Builds the message from the ID left in id by the step that broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
