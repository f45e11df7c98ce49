/*
 * Binds the services screen: a ScrollView root with five MaterialCardView entries for events,
 * newsletter, requests, rules and support. bind resolves them in that fixed order and stops at the
 * first one missing, throwing a NullPointerException that names it. Both inflate overloads finish
 * through bind, so every instance has all five card fields non-null, set once by the private
 * constructor.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ir.callarex.app.R;

public final class FragmentServicesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView serviceEvents;

  @NonNull
  public final MaterialCardView serviceNewsletter;

  @NonNull
  public final MaterialCardView serviceRequests;

  @NonNull
  public final MaterialCardView serviceRules;

  @NonNull
  public final MaterialCardView serviceSupport;

  private FragmentServicesBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView serviceEvents, @NonNull MaterialCardView serviceNewsletter,
      @NonNull MaterialCardView serviceRequests, @NonNull MaterialCardView serviceRules,
      @NonNull MaterialCardView serviceSupport) {
    this.rootView = rootView;
    this.serviceEvents = serviceEvents;
    this.serviceNewsletter = serviceNewsletter;
    this.serviceRequests = serviceRequests;
    this.serviceRules = serviceRules;
    this.serviceSupport = serviceSupport;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentServicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent contributes only layout parameters; the manual
    // addView that follows attaches on request and requires parent to be non-null then.
    View root = inflater.inflate(R.layout.fragment_services, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServicesBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being searched, so a break carries it out of the block; for example,
    // if the newsletter card is absent, id is still R.id.serviceNewsletter when the break runs,
    // and the message names that card even if later cards are missing too.
    missingId: {
      id = R.id.serviceEvents;
      // findChildViewById is generic, so a view with this id but another type fails the assignment
      // with ClassCastException rather than returning null.
      MaterialCardView serviceEvents = ViewBindings.findChildViewById(rootView, id);
      if (serviceEvents == null) {
        break missingId;
      }

      id = R.id.serviceNewsletter;
      MaterialCardView serviceNewsletter = ViewBindings.findChildViewById(rootView, id);
      if (serviceNewsletter == null) {
        break missingId;
      }

      id = R.id.serviceRequests;
      MaterialCardView serviceRequests = ViewBindings.findChildViewById(rootView, id);
      if (serviceRequests == null) {
        break missingId;
      }

      id = R.id.serviceRules;
      MaterialCardView serviceRules = ViewBindings.findChildViewById(rootView, id);
      if (serviceRules == null) {
        break missingId;
      }

      id = R.id.serviceSupport;
      MaterialCardView serviceSupport = ViewBindings.findChildViewById(rootView, id);
      if (serviceSupport == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new FragmentServicesBinding((ScrollView) rootView, serviceEvents, serviceNewsletter,
          serviceRequests, serviceRules, serviceSupport);
    }
    // Turns the numeric id into its resource name so the message identifies the view in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
