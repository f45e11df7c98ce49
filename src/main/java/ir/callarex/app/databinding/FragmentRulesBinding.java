/*
 * Wraps the rules screen, whose ScrollView root exposes no child views, so a binding only keeps
 * the root; both inflate overloads end in bind.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ir.callarex.app.R;

public final class FragmentRulesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  private FragmentRulesBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRulesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRulesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches manually only on request; a null parent with attachToParent
    // true fails at addView.
    View root = inflater.inflate(R.layout.fragment_rules, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRulesBinding bind(@NonNull View rootView) {
    // This null check is the only validation, since no children are looked up; the cast below
    // throws ClassCastException for any root that is not a ScrollView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentRulesBinding((ScrollView) rootView);
  }
}
