/*
 * Holds typed references to the three child views of the catalog feed layout: a
 * FantasyWorldMapView, a header and a gesture-hint text. The inflate overloads inflate
 * R.layout.fragment_catalog_feed_list and hand the result to bind. bind finds each view by id,
 * throws with the resource name of the first missing one, and otherwise builds the binding around
 * the FrameLayout root.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;
import ir.callarex.app.catalogs.FantasyWorldMapView;

public final class FragmentCatalogFeedListBinding implements ViewBinding {
@NonNull
private final FrameLayout rootView;

@NonNull
public final FantasyWorldMapView fantasyWorldMap;

@NonNull
public final TextView worldMapGestureHint;

@NonNull
public final LinearLayout worldMapHeader;

private FragmentCatalogFeedListBinding(@NonNull FrameLayout rootView,
    @NonNull FantasyWorldMapView fantasyWorldMap, @NonNull TextView worldMapGestureHint,
    @NonNull LinearLayout worldMapHeader) {
  this.rootView = rootView;
  this.fantasyWorldMap = fantasyWorldMap;
  this.worldMapGestureHint = worldMapGestureHint;
  this.worldMapHeader = worldMapHeader;
}

@Override
@NonNull
public FrameLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentCatalogFeedListBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentCatalogFeedListBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflates against parent without attaching, so root is the layout's top view rather than
  // parent. Attaching happens separately when requested, and in that case parent must be non-null.
  View root = inflater.inflate(R.layout.fragment_catalog_feed_list, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

/**
 * Looks up fantasyWorldMap, worldMapGestureHint and worldMapHeader in that order, and only the
 * first missing one is named in the exception.
 */
@NonNull
public static FragmentCatalogFeedListBinding bind(@NonNull View rootView) {
  int id;
  missingId: {
    id = R.id.fantasyWorldMap;
    FantasyWorldMapView fantasyWorldMap = ViewBindings.findChildViewById(rootView, id);
    if (fantasyWorldMap == null) {
      break missingId;
    }

    id = R.id.worldMapGestureHint;
    TextView worldMapGestureHint = ViewBindings.findChildViewById(rootView, id);
    if (worldMapGestureHint == null) {
      break missingId;
    }

    id = R.id.worldMapHeader;
    LinearLayout worldMapHeader = ViewBindings.findChildViewById(rootView, id);
    if (worldMapHeader == null) {
      break missingId;
    }

    // The root is cast to FrameLayout, so a layout with another root type throws
    // ClassCastException here.
    return new FragmentCatalogFeedListBinding((FrameLayout) rootView, fantasyWorldMap,
        worldMapGestureHint, worldMapHeader);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
