/*
 * Binds the CBZ page layout. inflate loads the layout, then bind casts the root to FrameLayout and
 * looks up the PhotoView by ID, throwing if it is absent. The same root FrameLayout is returned by
 * getRoot and also stored as coordinatorLayout.
 */
package org.readium.r2.navigator.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.chrisbanes.photoview.PhotoView;

import org.readium.r2.navigator.R;

public final class ReadiumNavigatorViewpagerFragmentCbzBinding implements ViewBinding {
    public final FrameLayout coordinatorLayout;
    public final PhotoView imageView;
    private final FrameLayout rootView;

    private ReadiumNavigatorViewpagerFragmentCbzBinding(FrameLayout rootView, FrameLayout coordinatorLayout, PhotoView imageView) {
        this.rootView = rootView;
        this.coordinatorLayout = coordinatorLayout;
        this.imageView = imageView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ReadiumNavigatorViewpagerFragmentCbzBinding inflate(LayoutInflater inflater) {
        // With a null parent and no attach, the layout root's XML layout params are not resolved
        // against any parent.
        return inflate(inflater, null, false);
    }

    public static ReadiumNavigatorViewpagerFragmentCbzBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout root itself, which bind needs. If
        // attachToParent is true, the view is added by hand, and a null parent would throw here.
        View root = inflater.inflate(R.layout.readium_navigator_viewpager_fragment_cbz, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ReadiumNavigatorViewpagerFragmentCbzBinding bind(View rootView) {
        // The layout root must be a FrameLayout, or this cast throws ClassCastException.
        FrameLayout coordinatorLayout = (FrameLayout) rootView;
        int imageViewId = R.id.imageView;
        PhotoView imageView = (PhotoView) ViewBindings.findChildViewById(rootView, imageViewId);
        if (imageView == null) {
            // Turns the numeric ID into its resource name so the error message says which view is
            // missing.
            String missingId = rootView.getResources().getResourceName(imageViewId);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new ReadiumNavigatorViewpagerFragmentCbzBinding((FrameLayout) rootView, coordinatorLayout, imageView);
    }
}
