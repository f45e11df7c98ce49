/*
 * Holds typed references to the views of the activity_physical_order layout, so callers reach each
 * one without repeated lookups. Every instance is created through bind, called either directly
 * with an already inflated view or by the inflate overloads, which inflate the layout first and
 * then call bind. bind looks up each child id in a fixed order under the root and passes every
 * result to the private constructor, which only stores them in final fields. The root must be a
 * LinearLayout, and an absent id stops binding with an exception that names it, so a returned
 * binding never holds a null view.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import ir.callarex.app.R;

/**
 * Instances never change after construction: every field is final and set once, and the
 * constructor is private, so bind is the only way to create one.
 */
public final class ActivityPhysicalOrderBinding implements ViewBinding {
  /**
   * The view given to bind, cast to LinearLayout. getRoot returns it, and it is the same object
   * stored in physicalRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSubmitOrder;

  @NonNull
  public final CheckBox cbSignedCopy;

  /**
   * Nine TextInputEditText fields, from etAddress to etShopName, follow in this block, and each is
   * a separate child that bind finds by its own id.
   */
  @NonNull
  public final TextInputEditText etAddress;

  @NonNull
  public final TextInputEditText etBusinessId;

  @NonNull
  public final TextInputEditText etCity;

  @NonNull
  public final TextInputEditText etName;

  @NonNull
  public final TextInputEditText etNote;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextInputEditText etPostalCode;

  @NonNull
  public final TextInputEditText etProvince;

  @NonNull
  public final TextInputEditText etShopName;

  @NonNull
  public final TextView physicalAvailability;

  @NonNull
  public final TextView physicalBookTitle;

  @NonNull
  public final LinearLayout physicalContent;

  @NonNull
  public final ImageView physicalCover;

  @NonNull
  public final TextView physicalDiscount;

  @NonNull
  public final LinearLayout physicalDiscountRow;

  @NonNull
  public final TextView physicalErrorMessage;

  @NonNull
  public final LinearLayout physicalErrorPanel;

  @NonNull
  public final ProgressBar physicalLoading;

  @NonNull
  public final ProgressBar physicalProgress;

  @NonNull
  public final MaterialButton physicalQuantityMinus;

  @NonNull
  public final MaterialButton physicalQuantityPlus;

  @NonNull
  public final TextView physicalQuantityValue;

  @NonNull
  public final MaterialButton physicalRetry;

  /**
   * Not looked up by id: bind fills it with the root view itself, so this field and getRoot()
   * always refer to the same LinearLayout.
   */
  @NonNull
  public final LinearLayout physicalRoot;

  @NonNull
  public final TextView physicalSelectedStock;

  @NonNull
  public final TextView physicalServerNote;

  @NonNull
  public final TextView physicalSubtotal;

  @NonNull
  public final MaterialToolbar physicalToolbar;

  @NonNull
  public final TextView physicalTotal;

  @NonNull
  public final TextView physicalUnitPrice;

  /**
   * bind only checks that this ChipGroup exists and never touches its children, so adding or
   * reading chips inside it is left to callers.
   */
  @NonNull
  public final ChipGroup physicalVariantGroup;

  @NonNull
  public final MaterialCardView physicalWholesaleCard;

  @NonNull
  public final LinearLayout physicalWholesaleFields;

  @NonNull
  public final TextView physicalWholesaleHint;

  @NonNull
  public final SwitchMaterial physicalWholesaleSwitch;

  /**
   * Takes the root plus one argument per public field, in the order bind passes them. Many
   * arguments share a view type, so swapping two of the same type would still compile but would
   * bind the wrong views; the order here and in bind must stay in step.
   */
  private ActivityPhysicalOrderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSubmitOrder, @NonNull CheckBox cbSignedCopy,
      @NonNull TextInputEditText etAddress, @NonNull TextInputEditText etBusinessId,
      @NonNull TextInputEditText etCity, @NonNull TextInputEditText etName,
      @NonNull TextInputEditText etNote, @NonNull TextInputEditText etPhone,
      @NonNull TextInputEditText etPostalCode, @NonNull TextInputEditText etProvince,
      @NonNull TextInputEditText etShopName, @NonNull TextView physicalAvailability,
      @NonNull TextView physicalBookTitle, @NonNull LinearLayout physicalContent,
      @NonNull ImageView physicalCover, @NonNull TextView physicalDiscount,
      @NonNull LinearLayout physicalDiscountRow, @NonNull TextView physicalErrorMessage,
      @NonNull LinearLayout physicalErrorPanel, @NonNull ProgressBar physicalLoading,
      @NonNull ProgressBar physicalProgress, @NonNull MaterialButton physicalQuantityMinus,
      @NonNull MaterialButton physicalQuantityPlus, @NonNull TextView physicalQuantityValue,
      @NonNull MaterialButton physicalRetry, @NonNull LinearLayout physicalRoot,
      @NonNull TextView physicalSelectedStock, @NonNull TextView physicalServerNote,
      @NonNull TextView physicalSubtotal, @NonNull MaterialToolbar physicalToolbar,
      @NonNull TextView physicalTotal, @NonNull TextView physicalUnitPrice,
      @NonNull ChipGroup physicalVariantGroup, @NonNull MaterialCardView physicalWholesaleCard,
      @NonNull LinearLayout physicalWholesaleFields, @NonNull TextView physicalWholesaleHint,
      @NonNull SwitchMaterial physicalWholesaleSwitch) {
    this.rootView = rootView;
    this.btnSubmitOrder = btnSubmitOrder;
    this.cbSignedCopy = cbSignedCopy;
    this.etAddress = etAddress;
    this.etBusinessId = etBusinessId;
    this.etCity = etCity;
    this.etName = etName;
    this.etNote = etNote;
    this.etPhone = etPhone;
    this.etPostalCode = etPostalCode;
    this.etProvince = etProvince;
    this.etShopName = etShopName;
    this.physicalAvailability = physicalAvailability;
    this.physicalBookTitle = physicalBookTitle;
    this.physicalContent = physicalContent;
    this.physicalCover = physicalCover;
    this.physicalDiscount = physicalDiscount;
    this.physicalDiscountRow = physicalDiscountRow;
    this.physicalErrorMessage = physicalErrorMessage;
    this.physicalErrorPanel = physicalErrorPanel;
    this.physicalLoading = physicalLoading;
    this.physicalProgress = physicalProgress;
    this.physicalQuantityMinus = physicalQuantityMinus;
    this.physicalQuantityPlus = physicalQuantityPlus;
    this.physicalQuantityValue = physicalQuantityValue;
    this.physicalRetry = physicalRetry;
    this.physicalRoot = physicalRoot;
    this.physicalSelectedStock = physicalSelectedStock;
    this.physicalServerNote = physicalServerNote;
    this.physicalSubtotal = physicalSubtotal;
    this.physicalToolbar = physicalToolbar;
    this.physicalTotal = physicalTotal;
    this.physicalUnitPrice = physicalUnitPrice;
    this.physicalVariantGroup = physicalVariantGroup;
    this.physicalWholesaleCard = physicalWholesaleCard;
    this.physicalWholesaleFields = physicalWholesaleFields;
    this.physicalWholesaleHint = physicalWholesaleHint;
    this.physicalWholesaleSwitch = physicalWholesaleSwitch;
  }

  /**
   * Implements ViewBinding. It returns the LinearLayout type rather than plain View, so callers
   * can use the root without a cast, for example in setContentView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent. LayoutInflater only turns the root's layout_ attributes into
   * LayoutParams when it is given a parent, so here the root gets its params later, from whatever
   * container it is added to.
   */
  @NonNull
  public static ActivityPhysicalOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhysicalOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build LayoutParams for the root, but attachToRoot
    // is always false. With attachToRoot false, inflate returns the inflated root rather than the
    // parent, so bind receives the layout's own root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_physical_order, parent, false);
    // When attachToParent is true, parent must be non-null; a null parent here throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view that is a LinearLayout, or a subclass, and has every required id among its
   * descendants. The view is used as given and is not inflated again.
   */
  @NonNull
  public static ActivityPhysicalOrderBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    // A failed lookup breaks out of this labeled block, skipping the constructor call and going to
    // the throw at the end with id still set to the id just searched. The lookups run in field
    // order, so if both etCity and etNote are absent, only etCity is reported.
    missingId: {
      id = R.id.btnSubmitOrder;
      // findChildViewById searches the views under rootView and returns null when none has the id.
      // The result is cast to the declared type on assignment, so a view of another class under
      // this id fails with ClassCastException instead of reaching the null check.
      MaterialButton btnSubmitOrder = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitOrder == null) {
        break missingId;
      }

      id = R.id.cbSignedCopy;
      CheckBox cbSignedCopy = ViewBindings.findChildViewById(rootView, id);
      if (cbSignedCopy == null) {
        break missingId;
      }

      id = R.id.etAddress;
      TextInputEditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      id = R.id.etBusinessId;
      TextInputEditText etBusinessId = ViewBindings.findChildViewById(rootView, id);
      if (etBusinessId == null) {
        break missingId;
      }

      id = R.id.etCity;
      TextInputEditText etCity = ViewBindings.findChildViewById(rootView, id);
      if (etCity == null) {
        break missingId;
      }

      id = R.id.etName;
      TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etNote;
      TextInputEditText etNote = ViewBindings.findChildViewById(rootView, id);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etPostalCode;
      TextInputEditText etPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (etPostalCode == null) {
        break missingId;
      }

      id = R.id.etProvince;
      TextInputEditText etProvince = ViewBindings.findChildViewById(rootView, id);
      if (etProvince == null) {
        break missingId;
      }

      id = R.id.etShopName;
      TextInputEditText etShopName = ViewBindings.findChildViewById(rootView, id);
      if (etShopName == null) {
        break missingId;
      }

      id = R.id.physicalAvailability;
      TextView physicalAvailability = ViewBindings.findChildViewById(rootView, id);
      if (physicalAvailability == null) {
        break missingId;
      }

      id = R.id.physicalBookTitle;
      TextView physicalBookTitle = ViewBindings.findChildViewById(rootView, id);
      if (physicalBookTitle == null) {
        break missingId;
      }

      id = R.id.physicalContent;
      LinearLayout physicalContent = ViewBindings.findChildViewById(rootView, id);
      if (physicalContent == null) {
        break missingId;
      }

      id = R.id.physicalCover;
      ImageView physicalCover = ViewBindings.findChildViewById(rootView, id);
      if (physicalCover == null) {
        break missingId;
      }

      id = R.id.physicalDiscount;
      TextView physicalDiscount = ViewBindings.findChildViewById(rootView, id);
      if (physicalDiscount == null) {
        break missingId;
      }

      id = R.id.physicalDiscountRow;
      LinearLayout physicalDiscountRow = ViewBindings.findChildViewById(rootView, id);
      if (physicalDiscountRow == null) {
        break missingId;
      }

      id = R.id.physicalErrorMessage;
      TextView physicalErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (physicalErrorMessage == null) {
        break missingId;
      }

      id = R.id.physicalErrorPanel;
      LinearLayout physicalErrorPanel = ViewBindings.findChildViewById(rootView, id);
      if (physicalErrorPanel == null) {
        break missingId;
      }

      id = R.id.physicalLoading;
      ProgressBar physicalLoading = ViewBindings.findChildViewById(rootView, id);
      if (physicalLoading == null) {
        break missingId;
      }

      id = R.id.physicalProgress;
      ProgressBar physicalProgress = ViewBindings.findChildViewById(rootView, id);
      if (physicalProgress == null) {
        break missingId;
      }

      id = R.id.physicalQuantityMinus;
      MaterialButton physicalQuantityMinus = ViewBindings.findChildViewById(rootView, id);
      if (physicalQuantityMinus == null) {
        break missingId;
      }

      id = R.id.physicalQuantityPlus;
      MaterialButton physicalQuantityPlus = ViewBindings.findChildViewById(rootView, id);
      if (physicalQuantityPlus == null) {
        break missingId;
      }

      id = R.id.physicalQuantityValue;
      TextView physicalQuantityValue = ViewBindings.findChildViewById(rootView, id);
      if (physicalQuantityValue == null) {
        break missingId;
      }

      id = R.id.physicalRetry;
      MaterialButton physicalRetry = ViewBindings.findChildViewById(rootView, id);
      if (physicalRetry == null) {
        break missingId;
      }

      // Unlike the other fields, there is no id lookup here: the root itself is cast. id is not
      // updated, so a root that is not a LinearLayout throws ClassCastException rather than the
      // missing-view error.
      LinearLayout physicalRoot = (LinearLayout) rootView;

      id = R.id.physicalSelectedStock;
      TextView physicalSelectedStock = ViewBindings.findChildViewById(rootView, id);
      if (physicalSelectedStock == null) {
        break missingId;
      }

      id = R.id.physicalServerNote;
      TextView physicalServerNote = ViewBindings.findChildViewById(rootView, id);
      if (physicalServerNote == null) {
        break missingId;
      }

      id = R.id.physicalSubtotal;
      TextView physicalSubtotal = ViewBindings.findChildViewById(rootView, id);
      if (physicalSubtotal == null) {
        break missingId;
      }

      id = R.id.physicalToolbar;
      MaterialToolbar physicalToolbar = ViewBindings.findChildViewById(rootView, id);
      if (physicalToolbar == null) {
        break missingId;
      }

      id = R.id.physicalTotal;
      TextView physicalTotal = ViewBindings.findChildViewById(rootView, id);
      if (physicalTotal == null) {
        break missingId;
      }

      id = R.id.physicalUnitPrice;
      TextView physicalUnitPrice = ViewBindings.findChildViewById(rootView, id);
      if (physicalUnitPrice == null) {
        break missingId;
      }

      id = R.id.physicalVariantGroup;
      ChipGroup physicalVariantGroup = ViewBindings.findChildViewById(rootView, id);
      if (physicalVariantGroup == null) {
        break missingId;
      }

      id = R.id.physicalWholesaleCard;
      MaterialCardView physicalWholesaleCard = ViewBindings.findChildViewById(rootView, id);
      if (physicalWholesaleCard == null) {
        break missingId;
      }

      id = R.id.physicalWholesaleFields;
      LinearLayout physicalWholesaleFields = ViewBindings.findChildViewById(rootView, id);
      if (physicalWholesaleFields == null) {
        break missingId;
      }

      id = R.id.physicalWholesaleHint;
      TextView physicalWholesaleHint = ViewBindings.findChildViewById(rootView, id);
      if (physicalWholesaleHint == null) {
        break missingId;
      }

      id = R.id.physicalWholesaleSwitch;
      SwitchMaterial physicalWholesaleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (physicalWholesaleSwitch == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the root field and is
      // also passed as physicalRoot, so both refer to one object.
      return new ActivityPhysicalOrderBinding((LinearLayout) rootView, btnSubmitOrder, cbSignedCopy,
          etAddress, etBusinessId, etCity, etName, etNote, etPhone, etPostalCode, etProvince,
          etShopName, physicalAvailability, physicalBookTitle, physicalContent, physicalCover,
          physicalDiscount, physicalDiscountRow, physicalErrorMessage, physicalErrorPanel,
          physicalLoading, physicalProgress, physicalQuantityMinus, physicalQuantityPlus,
          physicalQuantityValue, physicalRetry, physicalRoot, physicalSelectedStock,
          physicalServerNote, physicalSubtotal, physicalToolbar, physicalTotal, physicalUnitPrice,
          physicalVariantGroup, physicalWholesaleCard, physicalWholesaleFields, physicalWholesaleHint,
          physicalWholesaleSwitch);
    }
    // This point is reached only through a break, so id still holds the view that came back null.
    // getResourceName gives the package-qualified form, for example
    // "ir.callarex.app:id/etCity", which is easier to trace than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is partly built on this path, since the constructor never ran. A layout that lacks
    // one of these ids reaches the caller as a NullPointerException carrying the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
