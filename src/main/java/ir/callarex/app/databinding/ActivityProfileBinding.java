/*
 * Gives typed access to the twelve required child views of the activity_profile layout, along with
 * its FrameLayout root. inflate inflates the layout, optionally adds it to a parent, and hands the
 * root to bind. bind finds each child by id in a fixed order and only then calls the private
 * constructor, so every public field is non-null once an instance exists. A missing child ends
 * binding with a NullPointerException naming the first absent id.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/**
 * Immutable once built: all fields are final, and the private constructor is reached only from
 * bind.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * The exact view passed to bind, cast to FrameLayout; a root of any other type makes bind throw
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnBackToLibrary;

  @NonNull
  public final MaterialButton btnChangePhone;

  @NonNull
  public final MaterialButton btnEditName;

  @NonNull
  public final MaterialButton btnEmergencyDevice;

  @NonNull
  public final MaterialButton btnLaterRead;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnManageEmail;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextView txtEmail;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtPhone;

  /**
   * Argument order must match the call in bind. Most arguments are MaterialButton, so two of them
   * swapped would compile yet wire each field to the wrong button.
   */
  private ActivityProfileBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnBackToLibrary, @NonNull MaterialButton btnChangePhone,
      @NonNull MaterialButton btnEditName, @NonNull MaterialButton btnEmergencyDevice,
      @NonNull MaterialButton btnLaterRead, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnManageEmail, @NonNull MaterialButton btnRegister,
      @NonNull ImageView imgLogo, @NonNull TextView txtEmail, @NonNull TextView txtName,
      @NonNull TextView txtPhone) {
    this.rootView = rootView;
    this.btnBackToLibrary = btnBackToLibrary;
    this.btnChangePhone = btnChangePhone;
    this.btnEditName = btnEditName;
    this.btnEmergencyDevice = btnEmergencyDevice;
    this.btnLaterRead = btnLaterRead;
    this.btnLogin = btnLogin;
    this.btnManageEmail = btnManageEmail;
    this.btnRegister = btnRegister;
    this.imgLogo = imgLogo;
    this.txtEmail = txtEmail;
    this.txtName = txtName;
    this.txtPhone = txtPhone;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the root itself, while parent still
    // supplies LayoutParams. A true attachToParent with a null parent throws NullPointerException
    // on addView.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches under rootView and is cast to the field's type, so a view with the right
   * id but the wrong class throws ClassCastException, not the missing-view error.
   */
  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // Lookups run in field order and stop at the first null. If btnLogin and txtPhone are both
    // absent, only btnLogin is reported, because id still holds it when the break happens.
    missingId: {
      id = R.id.btnBackToLibrary;
      MaterialButton btnBackToLibrary = ViewBindings.findChildViewById(rootView, id);
      if (btnBackToLibrary == null) {
        break missingId;
      }

      id = R.id.btnChangePhone;
      MaterialButton btnChangePhone = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePhone == null) {
        break missingId;
      }

      id = R.id.btnEditName;
      MaterialButton btnEditName = ViewBindings.findChildViewById(rootView, id);
      if (btnEditName == null) {
        break missingId;
      }

      id = R.id.btnEmergencyDevice;
      MaterialButton btnEmergencyDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnEmergencyDevice == null) {
        break missingId;
      }

      id = R.id.btnLaterRead;
      MaterialButton btnLaterRead = ViewBindings.findChildViewById(rootView, id);
      if (btnLaterRead == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnManageEmail;
      MaterialButton btnManageEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnManageEmail == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.txtEmail;
      TextView txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      id = R.id.txtName;
      TextView txtName = ViewBindings.findChildViewById(rootView, id);
      if (txtName == null) {
        break missingId;
      }

      id = R.id.txtPhone;
      TextView txtPhone = ViewBindings.findChildViewById(rootView, id);
      if (txtPhone == null) {
        break missingId;
      }

      // Reached only after all twelve lookups returned views; the root cast happens here, after
      // the child checks.
      return new ActivityProfileBinding((FrameLayout) rootView, btnBackToLibrary, btnChangePhone,
          btnEditName, btnEmergencyDevice, btnLaterRead, btnLogin, btnManageEmail, btnRegister,
          imgLogo, txtEmail, txtName, txtPhone);
    }
    // Reached only by a break, so id names the first view found missing, and getResourceName turns
    // it into its readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
