/*
 * Binds the views of the fragment_listview layout: inflate builds the view tree from that resource
 * and passes its root to bind, which finds the single required RecyclerView and keeps it beside
 * the root FrameLayout, reachable both through getRoot and the tabcontent field.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

/** ViewBinding for {@code fragment_listview.xml}. */
public final class FragmentListviewBinding implements ViewBinding {

    @NonNull private final FrameLayout rootView;

    @NonNull public final RecyclerView listView;

    /** Same view as the root. */
    @NonNull public final FrameLayout tabcontent;

    private FragmentListviewBinding(@NonNull FrameLayout rootView,
                                    @NonNull RecyclerView listView,
                                    @NonNull FrameLayout tabcontent) {
        this.rootView = rootView;
        this.listView = listView;
        this.tabcontent = tabcontent;
    }

    @NonNull @Override public FrameLayout getRoot() { return rootView; }

    /**
     * Inflates with no parent, so the layout's root gets no layout params from a container and
     * stays detached.
     */
    @NonNull public static FragmentListviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull public static FragmentListviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build matching layout params; attaching is
        // done separately below, and a true attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_listview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull public static FragmentListviewBinding bind(@NonNull View rootView) {
        int id = R.id.list_view;
        RecyclerView listView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        // A missing list_view ends binding with an exception carrying the full resource name, in
        // package:id/entry form.
        if (listView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }
        // The root is cast to FrameLayout for both fields, so a root of another type fails here
        // with ClassCastException.
        return new FragmentListviewBinding(
                (FrameLayout) rootView, listView, (FrameLayout) rootView);
    }
}
