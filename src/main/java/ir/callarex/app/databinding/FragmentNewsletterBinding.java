/*
 * Binds the fragment_newsletter layout, whose ScrollView root contains a LinearLayout of articles,
 * five MaterialButtons, a ProgressBar and two TextViews. inflate builds the view tree from the
 * layout resource, optionally adds it to a parent, and hands the root to bind. bind looks up the
 * nine required views one after another, in alphabetical order of field name, and creates the
 * binding only once every lookup has succeeded. The resulting object is immutable: each view is
 * stored in a public final field, and getRoot returns the scroll container.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/** ViewBinding for {@code fragment_newsletter.xml}. */
public final class FragmentNewsletterBinding implements ViewBinding {

    /**
     * Holds the inflated root itself; bind casts the given view to ScrollView, so the layout's
     * root element must be one.
     */
    @NonNull private final ScrollView rootView;

    @NonNull public final LinearLayout newsletterArticles;

    @NonNull public final MaterialButton newsletterCopyUsername;

    @NonNull public final MaterialButton newsletterDownload;

    @NonNull public final MaterialButton newsletterMore;

    @NonNull public final MaterialButton newsletterOpenBale;

    @NonNull public final ProgressBar newsletterProgress;

    @NonNull public final MaterialButton newsletterRefresh;

    @NonNull public final TextView newsletterStatus;

    @NonNull public final TextView newsletterVersion;

    /**
     * Private, so bind is the only way to get an instance, and it passes only non-null views found
     * in one root.
     */
    private FragmentNewsletterBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout newsletterArticles,
            @NonNull MaterialButton newsletterCopyUsername,
            @NonNull MaterialButton newsletterDownload,
            @NonNull MaterialButton newsletterMore,
            @NonNull MaterialButton newsletterOpenBale,
            @NonNull ProgressBar newsletterProgress,
            @NonNull MaterialButton newsletterRefresh,
            @NonNull TextView newsletterStatus,
            @NonNull TextView newsletterVersion) {
        this.rootView = rootView;
        this.newsletterArticles = newsletterArticles;
        this.newsletterCopyUsername = newsletterCopyUsername;
        this.newsletterDownload = newsletterDownload;
        this.newsletterMore = newsletterMore;
        this.newsletterOpenBale = newsletterOpenBale;
        this.newsletterProgress = newsletterProgress;
        this.newsletterRefresh = newsletterRefresh;
        this.newsletterStatus = newsletterStatus;
        this.newsletterVersion = newsletterVersion;
    }

    @NonNull @Override public ScrollView getRoot() { return rootView; }

    /**
     * Shortcut for inflating detached from any container; the root then keeps no layout params
     * from a parent.
     */
    @NonNull public static FragmentNewsletterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull public static FragmentNewsletterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is used only to produce matching layout params, since attachToRoot is false
        // here; attaching is done by hand just after.
        View root = inflater.inflate(R.layout.fragment_newsletter, parent, false);
        // When attachToParent is true the parent must be non-null, as addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull public static FragmentNewsletterBinding bind(@NonNull View rootView) {
        // id always holds the ID of the view being sought, so a failed lookup leaves it pointing
        // at the first missing view for the exception message.
        int id = R.id.newsletterArticles;
        LinearLayout newsletterArticles = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (newsletterArticles != null) {
            id = R.id.newsletterCopyUsername;
            MaterialButton newsletterCopyUsername = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (newsletterCopyUsername != null) {
                id = R.id.newsletterDownload;
                MaterialButton newsletterDownload = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                if (newsletterDownload != null) {
                    id = R.id.newsletterMore;
                    MaterialButton newsletterMore = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                    if (newsletterMore != null) {
                        id = R.id.newsletterOpenBale;
                        MaterialButton newsletterOpenBale = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                        // Each nested check runs only if every earlier view was found, so lookups
                        // stop at the first missing one.
                        if (newsletterOpenBale != null) {
                            id = R.id.newsletterProgress;
                            ProgressBar newsletterProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                            if (newsletterProgress != null) {
                                id = R.id.newsletterRefresh;
                                MaterialButton newsletterRefresh = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
                                if (newsletterRefresh != null) {
                                    id = R.id.newsletterStatus;
                                    TextView newsletterStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (newsletterStatus != null) {
                                        id = R.id.newsletterVersion;
                                        // Last of the nine lookups; if only newsletterStatus were
                                        // absent, the first seven would succeed and id would still
                                        // hold R.id.newsletterStatus when the exception is built.
                                        TextView newsletterVersion = (TextView) ViewBindings.findChildViewById(rootView, id);
                                        if (newsletterVersion != null) {
                                            // Reached only when all nine views exist; the
                                            // arguments follow the constructor's parameter order,
                                            // which matches the lookup order.
                                            return new FragmentNewsletterBinding(
                                                    (ScrollView) rootView,
                                                    newsletterArticles,
                                                    newsletterCopyUsername,
                                                    newsletterDownload,
                                                    newsletterMore,
                                                    newsletterOpenBale,
                                                    newsletterProgress,
                                                    newsletterRefresh,
                                                    newsletterStatus,
                                                    newsletterVersion);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every failed null check lands here, turning an incomplete layout into a
        // NullPointerException that names the resource rather than a binding with null fields.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
