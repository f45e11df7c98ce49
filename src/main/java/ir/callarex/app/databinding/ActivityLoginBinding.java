/*
 * Gives typed, non-null access to the seven views of the activity_login layout plus its ScrollView
 * root. inflate inflates the layout without letting the inflater attach it, adds it to the parent
 * on request, and passes it to bind. bind finds each view by ID in declaration order and returns a
 * binding only when all seven exist; otherwise it throws a NullPointerException with the name of
 * the first absent ID.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import ir.callarex.app.R;

/** Typed references for R.layout.activity_login, whose root is a ScrollView. */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Returned by getRoot as the ScrollView itself, so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public field is final and non-null, filled once by the private constructor from the
   * views bind located.
   */
  @NonNull
  public final MaterialButton emergencyDeviceButton;

  @NonNull
  public final TextInputEditText otpInput;

  @NonNull
  public final TextInputEditText phoneInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton registerLinkButton;

  @NonNull
  public final MaterialButton sendOtpButton;

  @NonNull
  public final MaterialButton verifyOtpButton;

  /**
   * Private, so a binding can only come from bind, after all lookups have passed.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton emergencyDeviceButton,
      @NonNull TextInputEditText otpInput,
      @NonNull TextInputEditText phoneInput,
      @NonNull ProgressBar progressBar,
      @NonNull MaterialButton registerLinkButton,
      @NonNull MaterialButton sendOtpButton,
      @NonNull MaterialButton verifyOtpButton) {
    this.rootView = rootView;
    this.emergencyDeviceButton = emergencyDeviceButton;
    this.otpInput = otpInput;
    this.phoneInput = phoneInput;
    this.progressBar = progressBar;
    this.registerLinkButton = registerLinkButton;
    this.sendOtpButton = sendOtpButton;
    this.verifyOtpButton = verifyOtpButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here and attaching happens below, so bind always gets the inflated
    // root. A null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind does the lookups, so a layout lacking any of the seven IDs fails here too.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Each null lookup breaks out of this block with id set to the ID that failed; the return
    // inside is reached only when every view exists.
    missingId: {
      id = R.id.emergencyDeviceButton;
      // The found view is cast to MaterialButton on assignment, so a different widget under this
      // ID throws ClassCastException rather than reporting it as missing.
      MaterialButton emergencyDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (emergencyDeviceButton == null) {
        break missingId;
      }

      id = R.id.otpInput;
      TextInputEditText otpInput = ViewBindings.findChildViewById(rootView, id);
      if (otpInput == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      TextInputEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.registerLinkButton;
      MaterialButton registerLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (registerLinkButton == null) {
        break missingId;
      }

      id = R.id.sendOtpButton;
      MaterialButton sendOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (sendOtpButton == null) {
        break missingId;
      }

      id = R.id.verifyOtpButton;
      MaterialButton verifyOtpButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyOtpButton == null) {
        break missingId;
      }

      // Casting rootView requires the root passed to bind to be a ScrollView.
      return new ActivityLoginBinding((ScrollView) rootView, emergencyDeviceButton, otpInput, phoneInput, progressBar, registerLinkButton, sendOtpButton, verifyOtpButton);
    }
    // The message carries the resource name of the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
