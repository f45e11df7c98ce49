/*
 * Binds the support form: a ScrollView root holding four TextInputEditText fields for message,
 * name, phone and subject, a ProgressBar and a submit MaterialButton. bind resolves the six
 * children in the order message, name, phone, progress, subject, submit, and the first that cannot
 * be found ends the lookup with a NullPointerException naming it. Instances come only from bind,
 * through either inflate overload or directly, so each public field is non-null once construction
 * succeeds.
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

public final class FragmentSupportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextInputEditText supportMessage;

  @NonNull
  public final TextInputEditText supportName;

  @NonNull
  public final TextInputEditText supportPhone;

  @NonNull
  public final ProgressBar supportProgress;

  @NonNull
  public final TextInputEditText supportSubject;

  @NonNull
  public final MaterialButton supportSubmit;

  private FragmentSupportBinding(@NonNull ScrollView rootView,
      @NonNull TextInputEditText supportMessage, @NonNull TextInputEditText supportName,
      @NonNull TextInputEditText supportPhone, @NonNull ProgressBar supportProgress,
      @NonNull TextInputEditText supportSubject, @NonNull MaterialButton supportSubmit) {
    this.rootView = rootView;
    this.supportMessage = supportMessage;
    this.supportName = supportName;
    this.supportPhone = supportPhone;
    this.supportProgress = supportProgress;
    this.supportSubject = supportSubject;
    this.supportSubmit = supportSubmit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters because attachment is always off here; attaching
    // happens below when requested, and a null parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.fragment_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSupportBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block keeps id on the lookup in progress; if, say, the phone field is absent,
    // message and name resolve, id becomes R.id.supportPhone, the break fires, and that name goes
    // into the exception while progress, subject and submit are never searched.
    missingId: {
      id = R.id.supportMessage;
      TextInputEditText supportMessage = ViewBindings.findChildViewById(rootView, id);
      if (supportMessage == null) {
        break missingId;
      }

      id = R.id.supportName;
      TextInputEditText supportName = ViewBindings.findChildViewById(rootView, id);
      if (supportName == null) {
        break missingId;
      }

      id = R.id.supportPhone;
      TextInputEditText supportPhone = ViewBindings.findChildViewById(rootView, id);
      if (supportPhone == null) {
        break missingId;
      }

      id = R.id.supportProgress;
      // The result is typed by assignment, so a view with this id that is not a ProgressBar throws
      // ClassCastException here.
      ProgressBar supportProgress = ViewBindings.findChildViewById(rootView, id);
      if (supportProgress == null) {
        break missingId;
      }

      id = R.id.supportSubject;
      TextInputEditText supportSubject = ViewBindings.findChildViewById(rootView, id);
      if (supportSubject == null) {
        break missingId;
      }

      id = R.id.supportSubmit;
      MaterialButton supportSubmit = ViewBindings.findChildViewById(rootView, id);
      if (supportSubmit == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws ClassCastException.
      return new FragmentSupportBinding((ScrollView) rootView, supportMessage, supportName,
          supportPhone, supportProgress, supportSubject, supportSubmit);
    }
    // Maps the failing id to its resource name so the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
