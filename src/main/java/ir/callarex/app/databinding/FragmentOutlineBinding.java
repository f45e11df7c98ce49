/*
 * Binds the fragment_outline layout, whose LinearLayout root holds a ViewPager2, a reviews
 * MaterialButton and a TabLayout. inflate builds the tree from the layout resource and optionally
 * attaches it to a parent before handing the root to bind. bind finds the three children in order,
 * and only when all three exist does it return a binding exposing them as public final fields.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;

import ir.callarex.app.R;

/** ViewBinding for {@code fragment_outline.xml}. */
public final class FragmentOutlineBinding implements ViewBinding {

    @NonNull private final LinearLayout rootView;

    @NonNull public final ViewPager2 outlinePager;

    @NonNull public final MaterialButton outlineReviews;

    @NonNull public final TabLayout outlineTabLayout;

    private FragmentOutlineBinding(@NonNull LinearLayout rootView,
            @NonNull ViewPager2 outlinePager,
            @NonNull MaterialButton outlineReviews,
            @NonNull TabLayout outlineTabLayout) {
        this.rootView = rootView;
        this.outlinePager = outlinePager;
        this.outlineReviews = outlineReviews;
        this.outlineTabLayout = outlineTabLayout;
    }

    @NonNull @Override public LinearLayout getRoot() { return rootView; }

    /**
     * Inflates with no parent, so the root is detached and gets no container layout params.
     */
    @NonNull public static FragmentOutlineBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull public static FragmentOutlineBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; the explicit addView below attaches it and
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_outline, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull public static FragmentOutlineBinding bind(@NonNull View rootView) {
        // id is updated before each lookup so a failure reports the view that was missing, e.g.
        // outline_reviews when the pager is found but the button is not.
        int id = R.id.outline_pager;
        ViewPager2 outlinePager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
        if (outlinePager != null) {
            id = R.id.outline_reviews;
            MaterialButton outlineReviews = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (outlineReviews != null) {
                id = R.id.outline_tab_layout;
                TabLayout outlineTabLayout = (TabLayout) ViewBindings.findChildViewById(rootView, id);
                if (outlineTabLayout != null) {
                    // Reached only after all three lookups succeed; the cast requires the layout's
                    // root to be a LinearLayout.
                    return new FragmentOutlineBinding((LinearLayout) rootView, outlinePager,
                            outlineReviews, outlineTabLayout);
                }
            }
        }
        // Every failed check falls through to here, so binding never yields null fields.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
