/*
 * Holds typed references to the collaboration form's views: six TextInputEditText fields, a
 * Spinner, a submit button and a progress bar, all under a ScrollView root. Views arrive either
 * through inflate, which inflates R.layout.fragment_collaboration and passes the root to bind, or
 * through bind called on a tree inflated elsewhere. bind resolves the nine children by id in a
 * fixed order and throws a NullPointerException naming the first missing id. Otherwise it calls
 * the private constructor, which stores each reference in a final field.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ir.callarex.app.R;

public final class FragmentCollaborationBinding implements ViewBinding {
/**
 * getRoot returns this ScrollView. bind casts its argument to this type, so a layout whose top
 * view is not a ScrollView fails there.
 */
@NonNull
private final ScrollView rootView;

@NonNull
public final TextInputEditText collaborationEmail;

@NonNull
public final TextInputEditText collaborationMessage;

@NonNull
public final TextInputEditText collaborationName;

@NonNull
public final TextInputEditText collaborationOrganization;

@NonNull
public final TextInputEditText collaborationPhone;

@NonNull
public final TextInputEditText collaborationPortfolio;

@NonNull
public final ProgressBar collaborationProgress;

@NonNull
public final MaterialButton collaborationSubmit;

@NonNull
public final Spinner collaborationType;

/**
 * Private and called only from bind after every lookup has succeeded, so no field is null.
 */
private FragmentCollaborationBinding(@NonNull ScrollView rootView,
    @NonNull TextInputEditText collaborationEmail,
    @NonNull TextInputEditText collaborationMessage, @NonNull TextInputEditText collaborationName,
    @NonNull TextInputEditText collaborationOrganization,
    @NonNull TextInputEditText collaborationPhone,
    @NonNull TextInputEditText collaborationPortfolio, @NonNull ProgressBar collaborationProgress,
    @NonNull MaterialButton collaborationSubmit, @NonNull Spinner collaborationType) {
  this.rootView = rootView;
  this.collaborationEmail = collaborationEmail;
  this.collaborationMessage = collaborationMessage;
  this.collaborationName = collaborationName;
  this.collaborationOrganization = collaborationOrganization;
  this.collaborationPhone = collaborationPhone;
  this.collaborationPortfolio = collaborationPortfolio;
  this.collaborationProgress = collaborationProgress;
  this.collaborationSubmit = collaborationSubmit;
  this.collaborationType = collaborationType;
}

@Override
@NonNull
public ScrollView getRoot() {
  return rootView;
}

/**
 * Inflates with no parent, so layout params declared on the root in XML have nothing to resolve
 * against and are not applied.
 */
@NonNull
public static FragmentCollaborationBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

/**
 * If attachToParent is true, parent must not be null, since the root is added to it with addView.
 */
@NonNull
public static FragmentCollaborationBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Passing false keeps the inflater from returning parent, so bind always receives the ScrollView
  // root itself.
  View root = inflater.inflate(R.layout.fragment_collaboration, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

/**
 * Looks up collaborationEmail, collaborationMessage, collaborationName, collaborationOrganization,
 * collaborationPhone, collaborationPortfolio, collaborationProgress, collaborationSubmit and
 * collaborationType in that order. The first null result breaks out of missingId.
 */
@NonNull
public static FragmentCollaborationBinding bind(@NonNull View rootView) {
  // Kept outside the labeled block so the throw after it can still name the id of the failed
  // lookup.
  int id;
  missingId: {
    id = R.id.collaborationEmail;
    TextInputEditText collaborationEmail = ViewBindings.findChildViewById(rootView, id);
    if (collaborationEmail == null) {
      break missingId;
    }

    id = R.id.collaborationMessage;
    TextInputEditText collaborationMessage = ViewBindings.findChildViewById(rootView, id);
    if (collaborationMessage == null) {
      break missingId;
    }

    id = R.id.collaborationName;
    TextInputEditText collaborationName = ViewBindings.findChildViewById(rootView, id);
    if (collaborationName == null) {
      break missingId;
    }

    id = R.id.collaborationOrganization;
    TextInputEditText collaborationOrganization = ViewBindings.findChildViewById(rootView, id);
    if (collaborationOrganization == null) {
      break missingId;
    }

    id = R.id.collaborationPhone;
    TextInputEditText collaborationPhone = ViewBindings.findChildViewById(rootView, id);
    if (collaborationPhone == null) {
      break missingId;
    }

    id = R.id.collaborationPortfolio;
    TextInputEditText collaborationPortfolio = ViewBindings.findChildViewById(rootView, id);
    if (collaborationPortfolio == null) {
      break missingId;
    }

    id = R.id.collaborationProgress;
    ProgressBar collaborationProgress = ViewBindings.findChildViewById(rootView, id);
    if (collaborationProgress == null) {
      break missingId;
    }

    id = R.id.collaborationSubmit;
    MaterialButton collaborationSubmit = ViewBindings.findChildViewById(rootView, id);
    if (collaborationSubmit == null) {
      break missingId;
    }

    id = R.id.collaborationType;
    Spinner collaborationType = ViewBindings.findChildViewById(rootView, id);
    if (collaborationType == null) {
      break missingId;
    }

    // Reached only when all nine lookups succeeded. The cast assumes the layout's top view is a
    // ScrollView.
    return new FragmentCollaborationBinding((ScrollView) rootView, collaborationEmail,
        collaborationMessage, collaborationName, collaborationOrganization, collaborationPhone,
        collaborationPortfolio, collaborationProgress, collaborationSubmit, collaborationType);
  }
  // Runs only after a break. For example, if collaborationPhone is absent, id is
  // R.id.collaborationPhone and the message ends with that id's full resource name.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
