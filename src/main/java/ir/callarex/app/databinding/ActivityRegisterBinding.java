/*
 * Gives typed, non-null access to a layout whose root is a ScrollView holding two MaterialButtons,
 * four TextInputEditTexts and a ProgressBar. Callers either call inflate, which builds the layout
 * and passes the root to bind, or call bind on a root that is already inflated. bind resolves
 * every child before the private constructor runs, so any instance that exists holds all seven
 * views, and a missing child throws instead. Apart from these final references, an instance keeps
 * no state.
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

/** Typed references for R.layout.activity_register, whose root is a ScrollView. */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, whose covariant ScrollView return type spares
   * callers a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSendOtp;

  @NonNull
  public final TextInputEditText editEmail;

  @NonNull
  public final TextInputEditText editName;

  @NonNull
  public final TextInputEditText editPassword;

  @NonNull
  public final TextInputEditText editPhone;

  @NonNull
  public final MaterialButton loginLinkButton;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   */
  private ActivityRegisterBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnSendOtp,
      @NonNull TextInputEditText editEmail,
      @NonNull TextInputEditText editName,
      @NonNull TextInputEditText editPassword,
      @NonNull TextInputEditText editPhone,
      @NonNull MaterialButton loginLinkButton,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnSendOtp = btnSendOtp;
    this.editEmail = editEmail;
    this.editName = editName;
    this.editPassword = editPassword;
    this.editPhone = editPhone;
    this.loginLinkButton = loginLinkButton;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is handed to LayoutInflater only so it can build layout params, and attaching is
   * left to addView. Passing attachToParent as true with a null parent makes addView throw
   * NullPointerException.
   */
  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups only search below rootView, while the final cast needs rootView itself to be a
   * ScrollView. Any other root type throws ClassCastException, and it does so only after all seven
   * lookups have succeeded.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // The lookups run in field order and break out on the first null. If editEmail and editPhone
    // are both absent, only editEmail is named in the exception.
    missingId: {
      id = R.id.btnSendOtp;
      MaterialButton btnSendOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnSendOtp == null) {
        break missingId;
      }

      id = R.id.editEmail;
      TextInputEditText editEmail = ViewBindings.findChildViewById(rootView, id);
      if (editEmail == null) {
        break missingId;
      }

      id = R.id.editName;
      TextInputEditText editName = ViewBindings.findChildViewById(rootView, id);
      if (editName == null) {
        break missingId;
      }

      id = R.id.editPassword;
      TextInputEditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editPhone;
      TextInputEditText editPhone = ViewBindings.findChildViewById(rootView, id);
      if (editPhone == null) {
        break missingId;
      }

      id = R.id.loginLinkButton;
      MaterialButton loginLinkButton = ViewBindings.findChildViewById(rootView, id);
      if (loginLinkButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      return new ActivityRegisterBinding((ScrollView) rootView, btnSendOtp, editEmail, editName, editPassword, editPhone, loginLinkButton, progressBar);
    }
    // getResourceName turns the int ID back into its package:type/entry name for the message, and
    // it throws Resources.NotFoundException if the ID is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
