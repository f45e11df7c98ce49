/*
 * Gives typed, non-null access to the nine views of the activity_emergency_device_change layout,
 * one public final field per view ID plus the ScrollView root. Both inflate overloads inflate the
 * layout, add it to a parent only when asked, and pass the result to bind. bind looks up each
 * child by ID in a fixed order and builds the binding only when all nine are present; otherwise it
 * throws a NullPointerException naming the first ID it could not find.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ir.callarex.app.R;

/** Typed references for R.layout.activity_emergency_device_change, whose root is a ScrollView. */
public final class ActivityEmergencyDeviceChangeBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each field is final and is set only by the private constructor, which only bind calls after a
   * successful lookup, so a binding never holds a null view.
   */
  @NonNull
  public final MaterialButton emergencyBack;

  @NonNull
  public final LinearLayout emergencyCodesBox;

  @NonNull
  public final MaterialButton emergencyConfirm;

  @NonNull
  public final TextInputEditText emergencyEmail;

  @NonNull
  public final TextInputEditText emergencyEmailCode;

  @NonNull
  public final TextInputEditText emergencyPhone;

  @NonNull
  public final ProgressBar emergencyProgress;

  @NonNull
  public final MaterialButton emergencyRequestCodes;

  @NonNull
  public final TextInputEditText emergencySmsCode;

  /**
   * Stores the views exactly as bind found them; nothing is checked or changed here.
   */
  private ActivityEmergencyDeviceChangeBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton emergencyBack,
      @NonNull LinearLayout emergencyCodesBox,
      @NonNull MaterialButton emergencyConfirm,
      @NonNull TextInputEditText emergencyEmail,
      @NonNull TextInputEditText emergencyEmailCode,
      @NonNull TextInputEditText emergencyPhone,
      @NonNull ProgressBar emergencyProgress,
      @NonNull MaterialButton emergencyRequestCodes,
      @NonNull TextInputEditText emergencySmsCode) {
    this.rootView = rootView;
    this.emergencyBack = emergencyBack;
    this.emergencyCodesBox = emergencyCodesBox;
    this.emergencyConfirm = emergencyConfirm;
    this.emergencyEmail = emergencyEmail;
    this.emergencyEmailCode = emergencyEmailCode;
    this.emergencyPhone = emergencyPhone;
    this.emergencyProgress = emergencyProgress;
    this.emergencyRequestCodes = emergencyRequestCodes;
    this.emergencySmsCode = emergencySmsCode;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmergencyDeviceChangeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a parent and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmergencyDeviceChangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so both paths hand the same root to bind; with a parent it
    // still takes layout params from that parent. attachToParent true with a null parent makes
    // addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_emergency_device_change, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmergencyDeviceChangeBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // The labeled block lets each failed lookup break straight to the error path while id still
    // holds the failing ID; reaching the return means all nine views were found.
    missingId: {
      id = R.id.emergencyBack;
      // The result is cast to the field's type, so a view of another class under this ID fails
      // with ClassCastException instead of breaking out.
      MaterialButton emergencyBack = ViewBindings.findChildViewById(rootView, id);
      if (emergencyBack == null) {
        break missingId;
      }

      id = R.id.emergencyCodesBox;
      LinearLayout emergencyCodesBox = ViewBindings.findChildViewById(rootView, id);
      if (emergencyCodesBox == null) {
        break missingId;
      }

      id = R.id.emergencyConfirm;
      MaterialButton emergencyConfirm = ViewBindings.findChildViewById(rootView, id);
      if (emergencyConfirm == null) {
        break missingId;
      }

      id = R.id.emergencyEmail;
      TextInputEditText emergencyEmail = ViewBindings.findChildViewById(rootView, id);
      if (emergencyEmail == null) {
        break missingId;
      }

      id = R.id.emergencyEmailCode;
      TextInputEditText emergencyEmailCode = ViewBindings.findChildViewById(rootView, id);
      if (emergencyEmailCode == null) {
        break missingId;
      }

      id = R.id.emergencyPhone;
      TextInputEditText emergencyPhone = ViewBindings.findChildViewById(rootView, id);
      if (emergencyPhone == null) {
        break missingId;
      }

      id = R.id.emergencyProgress;
      ProgressBar emergencyProgress = ViewBindings.findChildViewById(rootView, id);
      if (emergencyProgress == null) {
        break missingId;
      }

      id = R.id.emergencyRequestCodes;
      MaterialButton emergencyRequestCodes = ViewBindings.findChildViewById(rootView, id);
      if (emergencyRequestCodes == null) {
        break missingId;
      }

      id = R.id.emergencySmsCode;
      TextInputEditText emergencySmsCode = ViewBindings.findChildViewById(rootView, id);
      if (emergencySmsCode == null) {
        break missingId;
      }

      // The cast requires the root itself to be a ScrollView; any other root type throws
      // ClassCastException here.
      return new ActivityEmergencyDeviceChangeBinding((ScrollView) rootView, emergencyBack, emergencyCodesBox, emergencyConfirm, emergencyEmail, emergencyEmailCode, emergencyPhone, emergencyProgress, emergencyRequestCodes, emergencySmsCode);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
