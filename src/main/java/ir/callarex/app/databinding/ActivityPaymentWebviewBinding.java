/*
 * Gives typed access to the views of the activity_payment_webview layout: a FrameLayout root
 * holding a toolbar, a web container, a progress bar, a checking panel and an error panel with a
 * retry button. inflate builds the tree and passes it to bind. bind finds 7 children by ID, uses
 * the root itself as paymentWebRoot and stores all of them in final fields. A tree missing any of
 * those IDs throws a NullPointerException naming the first one missing.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import ir.callarex.app.R;

/**
 * Each instance wraps one tree; its fields are set once by the private constructor and never
 * change.
 */
public final class ActivityPaymentWebviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout paymentChecking;

  @NonNull
  public final TextView paymentErrorMessage;

  @NonNull
  public final LinearLayout paymentErrorPanel;

  @NonNull
  public final ProgressBar paymentProgress;

  @NonNull
  public final MaterialButton paymentRetry;

  @NonNull
  public final MaterialToolbar paymentToolbar;

  @NonNull
  public final FrameLayout paymentWebContainer;

  /**
   * Filled from the root view, not by ID lookup, so it is always the same object that getRoot
   * returns.
   */
  @NonNull
  public final FrameLayout paymentWebRoot;

  private ActivityPaymentWebviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout paymentChecking, @NonNull TextView paymentErrorMessage,
      @NonNull LinearLayout paymentErrorPanel, @NonNull ProgressBar paymentProgress,
      @NonNull MaterialButton paymentRetry, @NonNull MaterialToolbar paymentToolbar,
      @NonNull FrameLayout paymentWebContainer, @NonNull FrameLayout paymentWebRoot) {
    this.rootView = rootView;
    this.paymentChecking = paymentChecking;
    this.paymentErrorMessage = paymentErrorMessage;
    this.paymentErrorPanel = paymentErrorPanel;
    this.paymentProgress = paymentProgress;
    this.paymentRetry = paymentRetry;
    this.paymentToolbar = paymentToolbar;
    this.paymentWebContainer = paymentWebContainer;
    this.paymentWebRoot = paymentWebRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaymentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand when asked, so bind gets the layout's
    // own FrameLayout root. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_payment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentWebviewBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    // A break from any check skips the return and lands on the error path, with id set to the
    // lookup that failed, for example R.id.paymentToolbar if the toolbar is absent.
    missingId: {
      id = R.id.paymentChecking;
      LinearLayout paymentChecking = ViewBindings.findChildViewById(rootView, id);
      if (paymentChecking == null) {
        break missingId;
      }

      id = R.id.paymentErrorMessage;
      TextView paymentErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (paymentErrorMessage == null) {
        break missingId;
      }

      id = R.id.paymentErrorPanel;
      LinearLayout paymentErrorPanel = ViewBindings.findChildViewById(rootView, id);
      if (paymentErrorPanel == null) {
        break missingId;
      }

      id = R.id.paymentProgress;
      ProgressBar paymentProgress = ViewBindings.findChildViewById(rootView, id);
      if (paymentProgress == null) {
        break missingId;
      }

      id = R.id.paymentRetry;
      MaterialButton paymentRetry = ViewBindings.findChildViewById(rootView, id);
      if (paymentRetry == null) {
        break missingId;
      }

      id = R.id.paymentToolbar;
      MaterialToolbar paymentToolbar = ViewBindings.findChildViewById(rootView, id);
      if (paymentToolbar == null) {
        break missingId;
      }

      id = R.id.paymentWebContainer;
      FrameLayout paymentWebContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentWebContainer == null) {
        break missingId;
      }

      // No ID to check here; this step fails only with ClassCastException, when the root is not a
      // FrameLayout.
      FrameLayout paymentWebRoot = (FrameLayout) rootView;

      return new ActivityPaymentWebviewBinding((FrameLayout) rootView, paymentChecking,
          paymentErrorMessage, paymentErrorPanel, paymentProgress, paymentRetry, paymentToolbar,
          paymentWebContainer, paymentWebRoot);
    }
    // Turns the failing ID into its full resource name, e.g. "ir.callarex.app:id/paymentRetry",
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only missing views get here; a view of the wrong type has already failed with
    // ClassCastException at its assignment.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
