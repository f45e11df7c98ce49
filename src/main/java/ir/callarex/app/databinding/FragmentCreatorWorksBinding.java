/*
 * Holds typed references to the views of the fragment_creator_works layout, whose root is a
 * LinearLayout, so callers reach each child without repeated id lookups. Both inflate overloads
 * produce the root view and pass it to bind. bind finds each required child by id in a fixed order
 * and calls the private constructor only when every one is present. A failed lookup ends in an
 * exception naming the missing id, so no half-filled binding is ever returned. After construction
 * every field is final and non-null.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

public final class FragmentCreatorWorksBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, typed as LinearLayout because bind casts the
   * view it receives to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView creatorBadge;

  @NonNull
  public final MaterialButton creatorCommunityButton;

  @NonNull
  public final TextView creatorDescription;

  @NonNull
  public final LinearLayout creatorEmptyState;

  @NonNull
  public final TextView creatorFollowersCount;

  @NonNull
  public final TextView creatorName;

  @NonNull
  public final ImageView creatorPortrait;

  @NonNull
  public final TextView creatorWorksCount;

  @NonNull
  public final RecyclerView creatorWorksList;

  private FragmentCreatorWorksBinding(@NonNull LinearLayout rootView,
      @NonNull TextView creatorBadge, @NonNull MaterialButton creatorCommunityButton,
      @NonNull TextView creatorDescription, @NonNull LinearLayout creatorEmptyState,
      @NonNull TextView creatorFollowersCount, @NonNull TextView creatorName,
      @NonNull ImageView creatorPortrait, @NonNull TextView creatorWorksCount,
      @NonNull RecyclerView creatorWorksList) {
    // Only bind calls this constructor, and only after every lookup returned non-null, which is
    // what backs the @NonNull on each public field.
    this.rootView = rootView;
    this.creatorBadge = creatorBadge;
    this.creatorCommunityButton = creatorCommunityButton;
    this.creatorDescription = creatorDescription;
    this.creatorEmptyState = creatorEmptyState;
    this.creatorFollowersCount = creatorFollowersCount;
    this.creatorName = creatorName;
    this.creatorPortrait = creatorPortrait;
    this.creatorWorksCount = creatorWorksCount;
    this.creatorWorksList = creatorWorksList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCreatorWorksBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and false, so the returned root is detached and the caller must
    // attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCreatorWorksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params for the root from parent
    // while leaving attaching to the next lines. With attachToParent true, parent has to be
    // non-null for addView to run.
    View root = inflater.inflate(R.layout.fragment_creator_works, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCreatorWorksBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup below sets id before searching, so when a break leaves the block, id still holds
    // the id that failed. For example, a missing creatorName stops the search there, and
    // creatorPortrait and the later ids are never checked.
    missingId: {
      id = R.id.creatorBadge;
      TextView creatorBadge = ViewBindings.findChildViewById(rootView, id);
      if (creatorBadge == null) {
        break missingId;
      }

      id = R.id.creatorCommunityButton;
      MaterialButton creatorCommunityButton = ViewBindings.findChildViewById(rootView, id);
      if (creatorCommunityButton == null) {
        break missingId;
      }

      id = R.id.creatorDescription;
      TextView creatorDescription = ViewBindings.findChildViewById(rootView, id);
      if (creatorDescription == null) {
        break missingId;
      }

      id = R.id.creatorEmptyState;
      LinearLayout creatorEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (creatorEmptyState == null) {
        break missingId;
      }

      id = R.id.creatorFollowersCount;
      TextView creatorFollowersCount = ViewBindings.findChildViewById(rootView, id);
      if (creatorFollowersCount == null) {
        break missingId;
      }

      id = R.id.creatorName;
      TextView creatorName = ViewBindings.findChildViewById(rootView, id);
      if (creatorName == null) {
        break missingId;
      }

      id = R.id.creatorPortrait;
      ImageView creatorPortrait = ViewBindings.findChildViewById(rootView, id);
      if (creatorPortrait == null) {
        break missingId;
      }

      id = R.id.creatorWorksCount;
      TextView creatorWorksCount = ViewBindings.findChildViewById(rootView, id);
      if (creatorWorksCount == null) {
        break missingId;
      }

      id = R.id.creatorWorksList;
      RecyclerView creatorWorksList = ViewBindings.findChildViewById(rootView, id);
      if (creatorWorksList == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if the view
      // handed to bind is not a LinearLayout.
      return new FragmentCreatorWorksBinding((LinearLayout) rootView, creatorBadge,
          creatorCommunityButton, creatorDescription, creatorEmptyState, creatorFollowersCount,
          creatorName, creatorPortrait, creatorWorksCount, creatorWorksList);
    }
    // Reports the id by its resource name, such as ir.callarex.app:id/creatorBadge, rather than
    // as a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing-view failure surfaces as NullPointerException, so callers catching other exception
    // types will not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
