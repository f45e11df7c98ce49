/*
 * Gives typed, non-null access to the eleven views of the activity_otp_verify layout, including
 * six separate otp fields, plus its ScrollView root. Either inflate overload inflates the layout,
 * attaches it to a parent only on request, and calls bind. bind checks the IDs in a fixed order,
 * btnResend first and tvTimer last, and returns a binding only when all are found; otherwise it
 * throws a NullPointerException naming the first one absent.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/** Typed references for R.layout.activity_otp_verify, whose root is a ScrollView. */
public final class ActivityOtpVerifyBinding implements ViewBinding {
  /**
   * Handed out by getRoot; it is the same view bind received.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * All fields are final and come from bind through the private constructor, so none can be null
   * in a constructed binding.
   */
  @NonNull
  public final MaterialButton btnResend;

  @NonNull
  public final MaterialButton btnVerify;

  /**
   * otp1 to otp6 are six independent EditText fields; the binding does not link them or order
   * their focus.
   */
  @NonNull
  public final EditText otp1;

  @NonNull
  public final EditText otp2;

  @NonNull
  public final EditText otp3;

  @NonNull
  public final EditText otp4;

  @NonNull
  public final EditText otp5;

  @NonNull
  public final EditText otp6;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textPhone;

  @NonNull
  public final TextView tvTimer;

  /**
   * Private, so bind is the only way to build a binding.
   */
  private ActivityOtpVerifyBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnResend,
      @NonNull MaterialButton btnVerify,
      @NonNull EditText otp1,
      @NonNull EditText otp2,
      @NonNull EditText otp3,
      @NonNull EditText otp4,
      @NonNull EditText otp5,
      @NonNull EditText otp6,
      @NonNull ProgressBar progressBar,
      @NonNull TextView textPhone,
      @NonNull TextView tvTimer) {
    this.rootView = rootView;
    this.btnResend = btnResend;
    this.btnVerify = btnVerify;
    this.otp1 = otp1;
    this.otp2 = otp2;
    this.otp3 = otp3;
    this.otp4 = otp4;
    this.otp5 = otp5;
    this.otp6 = otp6;
    this.progressBar = progressBar;
    this.textPhone = textPhone;
    this.tvTimer = tvTimer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOtpVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOtpVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and addView below does it instead, so bind always sees
    // the inflated root. attachToParent true requires a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_otp_verify, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOtpVerifyBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Any null lookup breaks to the error path with id holding that ID; falling through to the
    // return means all eleven views exist.
    missingId: {
      id = R.id.btnResend;
      MaterialButton btnResend = ViewBindings.findChildViewById(rootView, id);
      if (btnResend == null) {
        break missingId;
      }

      id = R.id.btnVerify;
      MaterialButton btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.otp1;
      // Assignment casts the found view to EditText, so a view of an unrelated class under this ID
      // throws ClassCastException instead of breaking out.
      EditText otp1 = ViewBindings.findChildViewById(rootView, id);
      if (otp1 == null) {
        break missingId;
      }

      id = R.id.otp2;
      EditText otp2 = ViewBindings.findChildViewById(rootView, id);
      if (otp2 == null) {
        break missingId;
      }

      id = R.id.otp3;
      EditText otp3 = ViewBindings.findChildViewById(rootView, id);
      if (otp3 == null) {
        break missingId;
      }

      id = R.id.otp4;
      EditText otp4 = ViewBindings.findChildViewById(rootView, id);
      if (otp4 == null) {
        break missingId;
      }

      id = R.id.otp5;
      EditText otp5 = ViewBindings.findChildViewById(rootView, id);
      if (otp5 == null) {
        break missingId;
      }

      id = R.id.otp6;
      EditText otp6 = ViewBindings.findChildViewById(rootView, id);
      if (otp6 == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textPhone;
      TextView textPhone = ViewBindings.findChildViewById(rootView, id);
      if (textPhone == null) {
        break missingId;
      }

      id = R.id.tvTimer;
      TextView tvTimer = ViewBindings.findChildViewById(rootView, id);
      if (tvTimer == null) {
        break missingId;
      }

      // rootView is cast to ScrollView, so bind rejects any other root type with
      // ClassCastException.
      return new ActivityOtpVerifyBinding((ScrollView) rootView, btnResend, btnVerify, otp1, otp2, otp3, otp4, otp5, otp6, progressBar, textPhone, tvTimer);
    }
    // Turns the failing numeric ID into its resource name, so the exception names, for example,
    // otp4 when that field is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
