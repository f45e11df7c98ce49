/*
 * Binds the fragment_my_excerpts layout, whose FrameLayout root holds a RecyclerView, a message
 * TextView, a ProgressBar and a retry Button. inflate builds the tree from the layout resource,
 * optionally attaches it to a parent, then hands the root to bind. bind looks up the four children
 * in a fixed order and returns a binding only when all are present, so callers can use every
 * public field without null checks.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

/** ViewBinding for {@code fragment_my_excerpts.xml}. */
public final class FragmentMyExcerptsBinding implements ViewBinding {

    @NonNull private final FrameLayout rootView;

    @NonNull public final RecyclerView myExcerptsList;

    @NonNull public final TextView myExcerptsMessage;

    @NonNull public final ProgressBar myExcerptsProgress;

    @NonNull public final Button myExcerptsRetry;

    private FragmentMyExcerptsBinding(@NonNull FrameLayout rootView,
            @NonNull RecyclerView myExcerptsList,
            @NonNull TextView myExcerptsMessage,
            @NonNull ProgressBar myExcerptsProgress,
            @NonNull Button myExcerptsRetry) {
        this.rootView = rootView;
        this.myExcerptsList = myExcerptsList;
        this.myExcerptsMessage = myExcerptsMessage;
        this.myExcerptsProgress = myExcerptsProgress;
        this.myExcerptsRetry = myExcerptsRetry;
    }

    @NonNull @Override public FrameLayout getRoot() { return rootView; }

    /**
     * Inflates with no parent, so the root gets no container layout params and is left detached.
     */
    @NonNull public static FragmentMyExcerptsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull public static FragmentMyExcerptsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the inflater create layout params for it without
        // attaching; the explicit addView below does the attaching and needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_my_excerpts, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull public static FragmentMyExcerptsBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, when one fails, the exception below names
        // exactly the missing view; if the list and message are found but the progress bar is not,
        // it names my_excerpts_progress.
        int id = R.id.my_excerpts_list;
        RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (list != null) {
            id = R.id.my_excerpts_message;
            TextView message = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (message != null) {
                id = R.id.my_excerpts_progress;
                ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                if (progress != null) {
                    id = R.id.my_excerpts_retry;
                    Button retry = (Button) ViewBindings.findChildViewById(rootView, id);
                    if (retry != null) {
                        // Reached only when all four lookups succeed; the cast requires the
                        // inflated root to be a FrameLayout.
                        return new FragmentMyExcerptsBinding(
                                (FrameLayout) rootView, list, message, progress, retry);
                    }
                }
            }
        }
        // Every failed check falls through to here, so an incomplete layout yields
        // NullPointerException instead of a binding with null fields.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
