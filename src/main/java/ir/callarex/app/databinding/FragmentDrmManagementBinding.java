/*
 * Binds the fragment_drm_management layout, whose root is a ScrollView, to fourteen typed view
 * fields: two Buttons, two LinearLayout groups and ten TextViews. inflate creates the view tree,
 * optionally attaches it, then delegates to bind. bind can also be called on its own for a tree
 * inflated elsewhere. bind looks up each child in declared order and either returns a fully
 * populated instance or throws, so holders never see a null field.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.callarex.app.R;

public final class FragmentDrmManagementBinding implements ViewBinding {
  /**
   * Declared as ScrollView to match the cast in bind; getRoot returns this exact object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button drmButtonRenew;

  @NonNull
  public final Button drmButtonReturn;

  @NonNull
  public final LinearLayout drmEnd;

  @NonNull
  public final TextView drmLabelActions;

  @NonNull
  public final LinearLayout drmStart;

  @NonNull
  public final TextView drmValueCopiesLeft;

  @NonNull
  public final TextView drmValueEnd;

  @NonNull
  public final TextView drmValueIssued;

  @NonNull
  public final TextView drmValueLicenseType;

  @NonNull
  public final TextView drmValuePrintsLeft;

  @NonNull
  public final TextView drmValueProvider;

  @NonNull
  public final TextView drmValueStart;

  @NonNull
  public final TextView drmValueState;

  @NonNull
  public final TextView drmValueUpdated;

  private FragmentDrmManagementBinding(@NonNull ScrollView rootView,
      @NonNull Button drmButtonRenew, @NonNull Button drmButtonReturn, @NonNull LinearLayout drmEnd,
      @NonNull TextView drmLabelActions, @NonNull LinearLayout drmStart,
      @NonNull TextView drmValueCopiesLeft, @NonNull TextView drmValueEnd,
      @NonNull TextView drmValueIssued, @NonNull TextView drmValueLicenseType,
      @NonNull TextView drmValuePrintsLeft, @NonNull TextView drmValueProvider,
      @NonNull TextView drmValueStart, @NonNull TextView drmValueState,
      @NonNull TextView drmValueUpdated) {
    // Assignment order does not matter here: the constructor only stores references and does no
    // lookup or validation of its own.
    this.rootView = rootView;
    this.drmButtonRenew = drmButtonRenew;
    this.drmButtonReturn = drmButtonReturn;
    this.drmEnd = drmEnd;
    this.drmLabelActions = drmLabelActions;
    this.drmStart = drmStart;
    this.drmValueCopiesLeft = drmValueCopiesLeft;
    this.drmValueEnd = drmValueEnd;
    this.drmValueIssued = drmValueIssued;
    this.drmValueLicenseType = drmValueLicenseType;
    this.drmValuePrintsLeft = drmValuePrintsLeft;
    this.drmValueProvider = drmValueProvider;
    this.drmValueStart = drmValueStart;
    this.drmValueState = drmValueState;
    this.drmValueUpdated = drmValueUpdated;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrmManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root is created detached and the addView branch in the
    // other overload is skipped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrmManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so LayoutInflater returns the inflated root rather than
    // the parent, which is the view bind needs. Attaching is left to addView below, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_drm_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the inflated root itself, which is the view the ScrollView cast applies to.
    return bind(root);
  }

  @NonNull
  public static FragmentDrmManagementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each search so that the code after the block can name whichever
    // lookup failed. The block has no exit other than a break or the return.
    missingId: {
      // Resource ids here use snake_case, such as drm_button_renew, while the fields use
      // camelCase. The name in the exception message follows the id, not the field.
      id = R.id.drm_button_renew;
      Button drmButtonRenew = ViewBindings.findChildViewById(rootView, id);
      if (drmButtonRenew == null) {
        break missingId;
      }

      id = R.id.drm_button_return;
      Button drmButtonReturn = ViewBindings.findChildViewById(rootView, id);
      if (drmButtonReturn == null) {
        break missingId;
      }

      id = R.id.drm_end;
      LinearLayout drmEnd = ViewBindings.findChildViewById(rootView, id);
      if (drmEnd == null) {
        break missingId;
      }

      id = R.id.drm_label_actions;
      TextView drmLabelActions = ViewBindings.findChildViewById(rootView, id);
      if (drmLabelActions == null) {
        break missingId;
      }

      id = R.id.drm_start;
      LinearLayout drmStart = ViewBindings.findChildViewById(rootView, id);
      if (drmStart == null) {
        break missingId;
      }

      id = R.id.drm_value_copies_left;
      TextView drmValueCopiesLeft = ViewBindings.findChildViewById(rootView, id);
      if (drmValueCopiesLeft == null) {
        break missingId;
      }

      id = R.id.drm_value_end;
      TextView drmValueEnd = ViewBindings.findChildViewById(rootView, id);
      if (drmValueEnd == null) {
        break missingId;
      }

      id = R.id.drm_value_issued;
      TextView drmValueIssued = ViewBindings.findChildViewById(rootView, id);
      if (drmValueIssued == null) {
        break missingId;
      }

      id = R.id.drm_value_license_type;
      TextView drmValueLicenseType = ViewBindings.findChildViewById(rootView, id);
      if (drmValueLicenseType == null) {
        break missingId;
      }

      id = R.id.drm_value_prints_left;
      TextView drmValuePrintsLeft = ViewBindings.findChildViewById(rootView, id);
      if (drmValuePrintsLeft == null) {
        break missingId;
      }

      id = R.id.drm_value_provider;
      TextView drmValueProvider = ViewBindings.findChildViewById(rootView, id);
      if (drmValueProvider == null) {
        break missingId;
      }

      id = R.id.drm_value_start;
      TextView drmValueStart = ViewBindings.findChildViewById(rootView, id);
      if (drmValueStart == null) {
        break missingId;
      }

      id = R.id.drm_value_state;
      TextView drmValueState = ViewBindings.findChildViewById(rootView, id);
      if (drmValueState == null) {
        break missingId;
      }

      id = R.id.drm_value_updated;
      TextView drmValueUpdated = ViewBindings.findChildViewById(rootView, id);
      if (drmValueUpdated == null) {
        break missingId;
      }

      // All fourteen lookups succeeded. ClassCastException still results here if the root passed
      // to bind is not a ScrollView, even when every child exists.
      return new FragmentDrmManagementBinding((ScrollView) rootView, drmButtonRenew,
          drmButtonReturn, drmEnd, drmLabelActions, drmStart, drmValueCopiesLeft, drmValueEnd,
          drmValueIssued, drmValueLicenseType, drmValuePrintsLeft, drmValueProvider, drmValueStart,
          drmValueState, drmValueUpdated);
    }
    // Only the first missing id in lookup order is reported: if both drm_end and drm_start are
    // absent, the message names drm_end.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is built by concatenating the resolved name; at this point no binding object
    // exists to return.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
