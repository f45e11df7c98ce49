/*
 * Gives typed access to the views of the activity_payment_checkout layout. inflate builds the view
 * tree, and bind finds 20 child views by ID, uses the root itself as a 21st, and stores them all
 * in final fields of one object. Both inflate overloads end in bind, so a tree that lacks any
 * required ID fails in one place, with a NullPointerException naming that ID. Callers inflate or
 * bind once, show getRoot(), and then read the public fields; instances share no state.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import ir.callarex.app.R;

/**
 * Each instance wraps one view tree. Every field is final and set only by the private constructor,
 * which only bind calls, so no field holds null once an instance exists.
 */
public final class ActivityPaymentCheckoutBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object as checkoutRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCheckBox checkoutAcceptRules;

  @NonNull
  public final TextView checkoutAccount;

  @NonNull
  public final MaterialButton checkoutApplyCoupon;

  @NonNull
  public final TextView checkoutBookTitle;

  @NonNull
  public final TextInputEditText checkoutCoupon;

  @NonNull
  public final TextView checkoutCouponStatus;

  @NonNull
  public final RadioButton checkoutCurrencyForeign;

  @NonNull
  public final RadioButton checkoutCurrencyRial;

  @NonNull
  public final TextView checkoutDiscount;

  @NonNull
  public final LinearLayout checkoutDiscountRow;

  @NonNull
  public final TextView checkoutFinalPrice;

  @NonNull
  public final TextView checkoutOriginalPrice;

  @NonNull
  public final MaterialButton checkoutPay;

  @NonNull
  public final MaterialButton checkoutPayWithCharacterCard;

  @NonNull
  public final TextView checkoutPaymentGuide;

  @NonNull
  public final TextView checkoutPaymentProblems;

  @NonNull
  public final TextView checkoutPrivacyLink;

  @NonNull
  public final ProgressBar checkoutProgress;

  /**
   * Not looked up by ID: bind puts the root view itself here, so this field always equals
   * getRoot().
   */
  @NonNull
  public final LinearLayout checkoutRoot;

  @NonNull
  public final TextView checkoutTermsLink;

  @NonNull
  public final MaterialToolbar checkoutToolbar;

  /**
   * Stores each reference without checks, because bind has already made sure every value is
   * non-null before calling it.
   */
  private ActivityPaymentCheckoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCheckBox checkoutAcceptRules, @NonNull TextView checkoutAccount,
      @NonNull MaterialButton checkoutApplyCoupon, @NonNull TextView checkoutBookTitle,
      @NonNull TextInputEditText checkoutCoupon, @NonNull TextView checkoutCouponStatus,
      @NonNull RadioButton checkoutCurrencyForeign, @NonNull RadioButton checkoutCurrencyRial,
      @NonNull TextView checkoutDiscount, @NonNull LinearLayout checkoutDiscountRow,
      @NonNull TextView checkoutFinalPrice, @NonNull TextView checkoutOriginalPrice,
      @NonNull MaterialButton checkoutPay, @NonNull MaterialButton checkoutPayWithCharacterCard,
      @NonNull TextView checkoutPaymentGuide, @NonNull TextView checkoutPaymentProblems,
      @NonNull TextView checkoutPrivacyLink, @NonNull ProgressBar checkoutProgress,
      @NonNull LinearLayout checkoutRoot, @NonNull TextView checkoutTermsLink,
      @NonNull MaterialToolbar checkoutToolbar) {
    this.rootView = rootView;
    this.checkoutAcceptRules = checkoutAcceptRules;
    this.checkoutAccount = checkoutAccount;
    this.checkoutApplyCoupon = checkoutApplyCoupon;
    this.checkoutBookTitle = checkoutBookTitle;
    this.checkoutCoupon = checkoutCoupon;
    this.checkoutCouponStatus = checkoutCouponStatus;
    this.checkoutCurrencyForeign = checkoutCurrencyForeign;
    this.checkoutCurrencyRial = checkoutCurrencyRial;
    this.checkoutDiscount = checkoutDiscount;
    this.checkoutDiscountRow = checkoutDiscountRow;
    this.checkoutFinalPrice = checkoutFinalPrice;
    this.checkoutOriginalPrice = checkoutOriginalPrice;
    this.checkoutPay = checkoutPay;
    this.checkoutPayWithCharacterCard = checkoutPayWithCharacterCard;
    this.checkoutPaymentGuide = checkoutPaymentGuide;
    this.checkoutPaymentProblems = checkoutPaymentProblems;
    this.checkoutPrivacyLink = checkoutPrivacyLink;
    this.checkoutProgress = checkoutProgress;
    this.checkoutRoot = checkoutRoot;
    this.checkoutTermsLink = checkoutTermsLink;
    this.checkoutToolbar = checkoutToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes from the XML have no container to be resolved
   * against.
   */
  @NonNull
  public static ActivityPaymentCheckoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent is used for two things: it decides the LayoutParams built from the root's
   * layout_ attributes, and it is the target of addView when attachToParent is true.
   */
  @NonNull
  public static ActivityPaymentCheckoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view afterward. That way root stays
    // the layout's own root, not the parent that LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.activity_payment_checkout, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree that is already inflated, for example one set as a screen's content. The
   * root must be a LinearLayout that holds all 20 IDs.
   */
  @NonNull
  public static ActivityPaymentCheckoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing ID is reported.
    int id;
    // A failed lookup breaks out of the labeled block, skips the constructor call and reaches the
    // error code below. id still holds the ID that failed: if checkoutCoupon is missing, id is
    // R.id.checkoutCoupon when the block exits.
    missingId: {
      id = R.id.checkoutAcceptRules;
      // findChildViewById searches the views beneath rootView. A view of the wrong type at this ID
      // throws ClassCastException at the assignment and never reaches the null check.
      MaterialCheckBox checkoutAcceptRules = ViewBindings.findChildViewById(rootView, id);
      if (checkoutAcceptRules == null) {
        break missingId;
      }

      id = R.id.checkoutAccount;
      TextView checkoutAccount = ViewBindings.findChildViewById(rootView, id);
      if (checkoutAccount == null) {
        break missingId;
      }

      id = R.id.checkoutApplyCoupon;
      MaterialButton checkoutApplyCoupon = ViewBindings.findChildViewById(rootView, id);
      if (checkoutApplyCoupon == null) {
        break missingId;
      }

      id = R.id.checkoutBookTitle;
      TextView checkoutBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (checkoutBookTitle == null) {
        break missingId;
      }

      id = R.id.checkoutCoupon;
      TextInputEditText checkoutCoupon = ViewBindings.findChildViewById(rootView, id);
      if (checkoutCoupon == null) {
        break missingId;
      }

      id = R.id.checkoutCouponStatus;
      TextView checkoutCouponStatus = ViewBindings.findChildViewById(rootView, id);
      if (checkoutCouponStatus == null) {
        break missingId;
      }

      id = R.id.checkoutCurrencyForeign;
      RadioButton checkoutCurrencyForeign = ViewBindings.findChildViewById(rootView, id);
      if (checkoutCurrencyForeign == null) {
        break missingId;
      }

      id = R.id.checkoutCurrencyRial;
      RadioButton checkoutCurrencyRial = ViewBindings.findChildViewById(rootView, id);
      if (checkoutCurrencyRial == null) {
        break missingId;
      }

      id = R.id.checkoutDiscount;
      TextView checkoutDiscount = ViewBindings.findChildViewById(rootView, id);
      if (checkoutDiscount == null) {
        break missingId;
      }

      id = R.id.checkoutDiscountRow;
      LinearLayout checkoutDiscountRow = ViewBindings.findChildViewById(rootView, id);
      if (checkoutDiscountRow == null) {
        break missingId;
      }

      id = R.id.checkoutFinalPrice;
      TextView checkoutFinalPrice = ViewBindings.findChildViewById(rootView, id);
      if (checkoutFinalPrice == null) {
        break missingId;
      }

      id = R.id.checkoutOriginalPrice;
      TextView checkoutOriginalPrice = ViewBindings.findChildViewById(rootView, id);
      if (checkoutOriginalPrice == null) {
        break missingId;
      }

      id = R.id.checkoutPay;
      MaterialButton checkoutPay = ViewBindings.findChildViewById(rootView, id);
      if (checkoutPay == null) {
        break missingId;
      }

      id = R.id.checkoutPayWithCharacterCard;
      MaterialButton checkoutPayWithCharacterCard = ViewBindings.findChildViewById(rootView, id);
      if (checkoutPayWithCharacterCard == null) {
        break missingId;
      }

      id = R.id.checkoutPaymentGuide;
      TextView checkoutPaymentGuide = ViewBindings.findChildViewById(rootView, id);
      if (checkoutPaymentGuide == null) {
        break missingId;
      }

      id = R.id.checkoutPaymentProblems;
      TextView checkoutPaymentProblems = ViewBindings.findChildViewById(rootView, id);
      if (checkoutPaymentProblems == null) {
        break missingId;
      }

      id = R.id.checkoutPrivacyLink;
      TextView checkoutPrivacyLink = ViewBindings.findChildViewById(rootView, id);
      if (checkoutPrivacyLink == null) {
        break missingId;
      }

      id = R.id.checkoutProgress;
      ProgressBar checkoutProgress = ViewBindings.findChildViewById(rootView, id);
      if (checkoutProgress == null) {
        break missingId;
      }

      // No lookup and no break: the root fills checkoutRoot, so this step cannot fail for a
      // missing ID. A root that is not a LinearLayout throws ClassCastException here.
      LinearLayout checkoutRoot = (LinearLayout) rootView;

      id = R.id.checkoutTermsLink;
      TextView checkoutTermsLink = ViewBindings.findChildViewById(rootView, id);
      if (checkoutTermsLink == null) {
        break missingId;
      }

      id = R.id.checkoutToolbar;
      MaterialToolbar checkoutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (checkoutToolbar == null) {
        break missingId;
      }

      // Reached only when all 20 lookups found a view; the root is passed twice, once as rootView
      // and once as checkoutRoot.
      return new ActivityPaymentCheckoutBinding((LinearLayout) rootView, checkoutAcceptRules,
          checkoutAccount, checkoutApplyCoupon, checkoutBookTitle, checkoutCoupon,
          checkoutCouponStatus, checkoutCurrencyForeign, checkoutCurrencyRial, checkoutDiscount,
          checkoutDiscountRow, checkoutFinalPrice, checkoutOriginalPrice, checkoutPay,
          checkoutPayWithCharacterCard, checkoutPaymentGuide, checkoutPaymentProblems,
          checkoutPrivacyLink, checkoutProgress, checkoutRoot, checkoutTermsLink, checkoutToolbar);
    }
    // Gives the full "package:type/entry" name, e.g. "ir.callarex.app:id/checkoutPay", so the
    // failing view can be found in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // This line runs only after a break, so the failure is always a missing view, and no null ever
    // reaches a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
