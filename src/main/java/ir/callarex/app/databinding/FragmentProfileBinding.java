/*
 * Gives typed, non-null access to the views with ids in the fragment_profile layout, whose root is
 * a NestedScrollView. Callers get an instance from one of the inflate overloads, which inflate the
 * layout and pass its root to bind, or they call bind directly on a root that is already inflated.
 * bind looks up each id in a fixed order and wraps the views that hold an included item layout in
 * ItemProfileActionBinding objects. It constructs the binding only after every lookup has
 * succeeded. The first lookup that comes back null stops the process with a NullPointerException
 * naming that id, so no binding ever exists with a missing view.
 */
package ir.callarex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import ir.callarex.app.R;

/**
 * Every field is assigned once, in the private constructor, and only bind calls that constructor.
 * All references stay fixed for the life of the instance and point into the same view tree that
 * getRoot() returns.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot(). It is the view bind received, cast to
   * NestedScrollView, so the layout's root must be of that type.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Typed as SwitchMaterial, so callers can read or change its checked state through this
   * reference without casting.
   */
  @NonNull
  public final SwitchMaterial guideEnabled;

  /**
   * Holds a binding object rather than a raw View. bind found a view with this id and passed it to
   * ItemProfileActionBinding.bind, so the children inside that view are reached through this
   * object's own fields. Every ItemProfileActionBinding field below follows the same pattern.
   */
  @NonNull
  public final ItemProfileActionBinding profileAccess;

  @NonNull
  public final TextView profileAccessStatus;

  @NonNull
  public final MaterialButton profileAccountButton;

  /**
   * Plain LinearLayout container. Changing its visibility applies to every view inside it at once,
   * and its exact type lets children be added or removed without a cast.
   */
  @NonNull
  public final LinearLayout profileAdminSection;

  @NonNull
  public final MaterialButton profileAppearance;

  @NonNull
  public final ItemProfileActionBinding profileAudit;

  @NonNull
  public final TextView profileAvatar;

  @NonNull
  public final ItemProfileActionBinding profileBadges;

  @NonNull
  public final TextView profileBookStat;

  @NonNull
  public final ItemProfileActionBinding profileCardMarket;

  @NonNull
  public final ItemProfileActionBinding profileCardVerify;

  @NonNull
  public final ItemProfileActionBinding profileCards;

  @NonNull
  public final ItemProfileActionBinding profileChallenges;

  @NonNull
  public final ItemProfileActionBinding profileClub;

  @NonNull
  public final ItemProfileActionBinding profileContent;

  @NonNull
  public final MaterialButton profileCrashReport;

  @NonNull
  public final ItemProfileActionBinding profileExports;

  @NonNull
  public final ItemProfileActionBinding profileFinance;

  @NonNull
  public final MaterialButton profileGuideHelp;

  @NonNull
  public final ItemProfileActionBinding profileMissions;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final ItemProfileActionBinding profilePartnerDashboard;

  /**
   * Same kind of container as profileAdminSection, looked up and stored the same way.
   */
  @NonNull
  public final LinearLayout profilePartnerSection;

  @NonNull
  public final ItemProfileActionBinding profilePartnerShipping;

  @NonNull
  public final TextView profilePhone;

  @NonNull
  public final ItemProfileActionBinding profilePhysicalOrders;

  @NonNull
  public final TextView profilePointStat;

  @NonNull
  public final ItemProfileActionBinding profilePurchases;

  @NonNull
  public final ItemProfileActionBinding profileRank;

  /**
   * Another LinearLayout container, bound like the other two section fields.
   */
  @NonNull
  public final LinearLayout profileReaderSection;

  @NonNull
  public final ItemProfileActionBinding profileRevenue;

  @NonNull
  public final ItemProfileActionBinding profileRewards;

  @NonNull
  public final TextView profileRole;

  @NonNull
  public final ItemProfileActionBinding profileSales;

  @NonNull
  public final ItemProfileActionBinding profileSettlements;

  @NonNull
  public final ItemProfileActionBinding profileStreak;

  @NonNull
  public final TextView profileStreakStat;

  @NonNull
  public final ItemProfileActionBinding profileUsers;

  @NonNull
  public final ItemProfileActionBinding profileWallet;

  @NonNull
  public final TextView profileWalletStat;

  @NonNull
  public final ItemProfileActionBinding profileWorks;

  @NonNull
  public final TextView profileXpLabel;

  /**
   * Typed as ProgressBar, so progress and max can be set on this reference directly.
   */
  @NonNull
  public final ProgressBar profileXpProgress;

  /**
   * Private so that instances come only from bind, which has already checked that each argument is
   * non-null. The parameter order matches the field order and the argument list in bind. Adding or
   * removing a view means changing the field, this signature, its assignment and that call
   * together.
   */
  private FragmentProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull SwitchMaterial guideEnabled, @NonNull ItemProfileActionBinding profileAccess,
      @NonNull TextView profileAccessStatus, @NonNull MaterialButton profileAccountButton,
      @NonNull LinearLayout profileAdminSection, @NonNull MaterialButton profileAppearance,
      @NonNull ItemProfileActionBinding profileAudit, @NonNull TextView profileAvatar,
      @NonNull ItemProfileActionBinding profileBadges, @NonNull TextView profileBookStat,
      @NonNull ItemProfileActionBinding profileCardMarket,
      @NonNull ItemProfileActionBinding profileCardVerify,
      @NonNull ItemProfileActionBinding profileCards,
      @NonNull ItemProfileActionBinding profileChallenges, @NonNull ItemProfileActionBinding profileClub,
      @NonNull ItemProfileActionBinding profileContent, @NonNull MaterialButton profileCrashReport,
      @NonNull ItemProfileActionBinding profileExports, @NonNull ItemProfileActionBinding profileFinance,
      @NonNull MaterialButton profileGuideHelp, @NonNull ItemProfileActionBinding profileMissions,
      @NonNull TextView profileName, @NonNull ItemProfileActionBinding profilePartnerDashboard,
      @NonNull LinearLayout profilePartnerSection,
      @NonNull ItemProfileActionBinding profilePartnerShipping, @NonNull TextView profilePhone,
      @NonNull ItemProfileActionBinding profilePhysicalOrders, @NonNull TextView profilePointStat,
      @NonNull ItemProfileActionBinding profilePurchases, @NonNull ItemProfileActionBinding profileRank,
      @NonNull LinearLayout profileReaderSection, @NonNull ItemProfileActionBinding profileRevenue,
      @NonNull ItemProfileActionBinding profileRewards, @NonNull TextView profileRole,
      @NonNull ItemProfileActionBinding profileSales,
      @NonNull ItemProfileActionBinding profileSettlements,
      @NonNull ItemProfileActionBinding profileStreak, @NonNull TextView profileStreakStat,
      @NonNull ItemProfileActionBinding profileUsers, @NonNull ItemProfileActionBinding profileWallet,
      @NonNull TextView profileWalletStat, @NonNull ItemProfileActionBinding profileWorks,
      @NonNull TextView profileXpLabel, @NonNull ProgressBar profileXpProgress) {
    // Plain reference assignments with no further checks, because bind has already rejected every
    // null lookup.
    this.rootView = rootView;
    this.guideEnabled = guideEnabled;
    this.profileAccess = profileAccess;
    this.profileAccessStatus = profileAccessStatus;
    this.profileAccountButton = profileAccountButton;
    this.profileAdminSection = profileAdminSection;
    this.profileAppearance = profileAppearance;
    this.profileAudit = profileAudit;
    this.profileAvatar = profileAvatar;
    this.profileBadges = profileBadges;
    this.profileBookStat = profileBookStat;
    this.profileCardMarket = profileCardMarket;
    this.profileCardVerify = profileCardVerify;
    this.profileCards = profileCards;
    this.profileChallenges = profileChallenges;
    this.profileClub = profileClub;
    this.profileContent = profileContent;
    this.profileCrashReport = profileCrashReport;
    this.profileExports = profileExports;
    this.profileFinance = profileFinance;
    this.profileGuideHelp = profileGuideHelp;
    this.profileMissions = profileMissions;
    this.profileName = profileName;
    this.profilePartnerDashboard = profilePartnerDashboard;
    this.profilePartnerSection = profilePartnerSection;
    this.profilePartnerShipping = profilePartnerShipping;
    this.profilePhone = profilePhone;
    this.profilePhysicalOrders = profilePhysicalOrders;
    this.profilePointStat = profilePointStat;
    this.profilePurchases = profilePurchases;
    this.profileRank = profileRank;
    this.profileReaderSection = profileReaderSection;
    this.profileRevenue = profileRevenue;
    this.profileRewards = profileRewards;
    this.profileRole = profileRole;
    this.profileSales = profileSales;
    this.profileSettlements = profileSettlements;
    this.profileStreak = profileStreak;
    this.profileStreakStat = profileStreakStat;
    this.profileUsers = profileUsers;
    this.profileWallet = profileWallet;
    this.profileWalletStat = profileWalletStat;
    this.profileWorks = profileWorks;
    this.profileXpLabel = profileXpLabel;
    this.profileXpProgress = profileXpProgress;
  }

  /**
   * Narrows the ViewBinding return type to NestedScrollView through a covariant override. Callers
   * can then use scrolling methods on the root without a cast.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached. The caller adds getRoot() to a container itself.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, then binds it. When attachToParent is true, parent must be non-null
   * because addView is called on it directly. When attachToParent is false, parent may be null.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view, while a non-null parent still
    // supplies layout params for the root. Attaching manually below means the value handed to bind
    // is always the layout's own root. If inflate were told to attach, it would return the parent
    // instead.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so when an id is missing the exception is thrown after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree holds all these ids, including one inflated elsewhere. The root
   * must be a NestedScrollView, or the cast at construction fails with a ClassCastException after
   * all lookups have succeeded.
   */
  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Always holds the last id tried. After a break it therefore names the view that was not
    // found, and the code after the block reads it to build the message.
    int id;
    // Labeled block used as a forward jump. Each failed lookup breaks past the return straight to
    // the exception below, while full success returns from inside the block. Because the lookups
    // run in this fixed order, only the first missing view in the order is reported when several
    // are absent.
    missingId: {
      id = R.id.guideEnabled;
      // findChildViewById searches the views under rootView for the id and returns null when
      // nothing matches. The result is cast to the type of the variable it is assigned to. A view
      // of another class under this id therefore fails with a ClassCastException rather than
      // reaching the null check.
      SwitchMaterial guideEnabled = ViewBindings.findChildViewById(rootView, id);
      if (guideEnabled == null) {
        break missingId;
      }

      id = R.id.profileAccess;
      // Views for included items are fetched as a plain View first, because only the wrapper built
      // from them is kept.
      View profileAccess = ViewBindings.findChildViewById(rootView, id);
      if (profileAccess == null) {
        break missingId;
      }
      // Wraps the found view so that its inner children are bound as well. Anything thrown by
      // ItemProfileActionBinding.bind is not caught here, and bind exits without reaching the
      // return.
      ItemProfileActionBinding binding_profileAccess = ItemProfileActionBinding.bind(profileAccess);

      id = R.id.profileAccessStatus;
      TextView profileAccessStatus = ViewBindings.findChildViewById(rootView, id);
      if (profileAccessStatus == null) {
        break missingId;
      }

      id = R.id.profileAccountButton;
      MaterialButton profileAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (profileAccountButton == null) {
        break missingId;
      }

      id = R.id.profileAdminSection;
      LinearLayout profileAdminSection = ViewBindings.findChildViewById(rootView, id);
      if (profileAdminSection == null) {
        break missingId;
      }

      id = R.id.profileAppearance;
      MaterialButton profileAppearance = ViewBindings.findChildViewById(rootView, id);
      if (profileAppearance == null) {
        break missingId;
      }

      id = R.id.profileAudit;
      View profileAudit = ViewBindings.findChildViewById(rootView, id);
      if (profileAudit == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileAudit = ItemProfileActionBinding.bind(profileAudit);

      // TextView lookups like this one store the found view itself, with no wrapper, after the
      // same null check.
      id = R.id.profileAvatar;
      TextView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileBadges;
      View profileBadges = ViewBindings.findChildViewById(rootView, id);
      if (profileBadges == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileBadges = ItemProfileActionBinding.bind(profileBadges);

      id = R.id.profileBookStat;
      TextView profileBookStat = ViewBindings.findChildViewById(rootView, id);
      if (profileBookStat == null) {
        break missingId;
      }

      id = R.id.profileCardMarket;
      View profileCardMarket = ViewBindings.findChildViewById(rootView, id);
      if (profileCardMarket == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileCardMarket = ItemProfileActionBinding.bind(profileCardMarket);

      id = R.id.profileCardVerify;
      View profileCardVerify = ViewBindings.findChildViewById(rootView, id);
      if (profileCardVerify == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileCardVerify = ItemProfileActionBinding.bind(profileCardVerify);

      id = R.id.profileCards;
      View profileCards = ViewBindings.findChildViewById(rootView, id);
      if (profileCards == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileCards = ItemProfileActionBinding.bind(profileCards);

      id = R.id.profileChallenges;
      View profileChallenges = ViewBindings.findChildViewById(rootView, id);
      if (profileChallenges == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileChallenges = ItemProfileActionBinding.bind(profileChallenges);

      id = R.id.profileClub;
      View profileClub = ViewBindings.findChildViewById(rootView, id);
      if (profileClub == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileClub = ItemProfileActionBinding.bind(profileClub);

      id = R.id.profileContent;
      View profileContent = ViewBindings.findChildViewById(rootView, id);
      if (profileContent == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileContent = ItemProfileActionBinding.bind(profileContent);

      // Looked up with its exact MaterialButton type, so code that uses this field can call the
      // Material button API without casting.
      id = R.id.profileCrashReport;
      MaterialButton profileCrashReport = ViewBindings.findChildViewById(rootView, id);
      if (profileCrashReport == null) {
        break missingId;
      }

      id = R.id.profileExports;
      View profileExports = ViewBindings.findChildViewById(rootView, id);
      if (profileExports == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileExports = ItemProfileActionBinding.bind(profileExports);

      id = R.id.profileFinance;
      View profileFinance = ViewBindings.findChildViewById(rootView, id);
      if (profileFinance == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileFinance = ItemProfileActionBinding.bind(profileFinance);

      id = R.id.profileGuideHelp;
      MaterialButton profileGuideHelp = ViewBindings.findChildViewById(rootView, id);
      if (profileGuideHelp == null) {
        break missingId;
      }

      id = R.id.profileMissions;
      View profileMissions = ViewBindings.findChildViewById(rootView, id);
      if (profileMissions == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileMissions = ItemProfileActionBinding.bind(profileMissions);

      id = R.id.profileName;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profilePartnerDashboard;
      View profilePartnerDashboard = ViewBindings.findChildViewById(rootView, id);
      if (profilePartnerDashboard == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profilePartnerDashboard = ItemProfileActionBinding.bind(profilePartnerDashboard);

      // Section containers sit among the item lookups in the same order. A missing container is
      // reported exactly like a missing item.
      id = R.id.profilePartnerSection;
      LinearLayout profilePartnerSection = ViewBindings.findChildViewById(rootView, id);
      if (profilePartnerSection == null) {
        break missingId;
      }

      id = R.id.profilePartnerShipping;
      View profilePartnerShipping = ViewBindings.findChildViewById(rootView, id);
      if (profilePartnerShipping == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profilePartnerShipping = ItemProfileActionBinding.bind(profilePartnerShipping);

      id = R.id.profilePhone;
      TextView profilePhone = ViewBindings.findChildViewById(rootView, id);
      if (profilePhone == null) {
        break missingId;
      }

      id = R.id.profilePhysicalOrders;
      View profilePhysicalOrders = ViewBindings.findChildViewById(rootView, id);
      if (profilePhysicalOrders == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profilePhysicalOrders = ItemProfileActionBinding.bind(profilePhysicalOrders);

      id = R.id.profilePointStat;
      TextView profilePointStat = ViewBindings.findChildViewById(rootView, id);
      if (profilePointStat == null) {
        break missingId;
      }

      id = R.id.profilePurchases;
      View profilePurchases = ViewBindings.findChildViewById(rootView, id);
      if (profilePurchases == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profilePurchases = ItemProfileActionBinding.bind(profilePurchases);

      id = R.id.profileRank;
      View profileRank = ViewBindings.findChildViewById(rootView, id);
      if (profileRank == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileRank = ItemProfileActionBinding.bind(profileRank);

      // Same lookup and null check as the other section containers.
      id = R.id.profileReaderSection;
      LinearLayout profileReaderSection = ViewBindings.findChildViewById(rootView, id);
      if (profileReaderSection == null) {
        break missingId;
      }

      id = R.id.profileRevenue;
      View profileRevenue = ViewBindings.findChildViewById(rootView, id);
      if (profileRevenue == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileRevenue = ItemProfileActionBinding.bind(profileRevenue);

      id = R.id.profileRewards;
      View profileRewards = ViewBindings.findChildViewById(rootView, id);
      if (profileRewards == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileRewards = ItemProfileActionBinding.bind(profileRewards);

      id = R.id.profileRole;
      TextView profileRole = ViewBindings.findChildViewById(rootView, id);
      if (profileRole == null) {
        break missingId;
      }

      id = R.id.profileSales;
      View profileSales = ViewBindings.findChildViewById(rootView, id);
      if (profileSales == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileSales = ItemProfileActionBinding.bind(profileSales);

      id = R.id.profileSettlements;
      View profileSettlements = ViewBindings.findChildViewById(rootView, id);
      if (profileSettlements == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileSettlements = ItemProfileActionBinding.bind(profileSettlements);

      id = R.id.profileStreak;
      View profileStreak = ViewBindings.findChildViewById(rootView, id);
      if (profileStreak == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileStreak = ItemProfileActionBinding.bind(profileStreak);

      id = R.id.profileStreakStat;
      TextView profileStreakStat = ViewBindings.findChildViewById(rootView, id);
      if (profileStreakStat == null) {
        break missingId;
      }

      id = R.id.profileUsers;
      View profileUsers = ViewBindings.findChildViewById(rootView, id);
      if (profileUsers == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileUsers = ItemProfileActionBinding.bind(profileUsers);

      id = R.id.profileWallet;
      View profileWallet = ViewBindings.findChildViewById(rootView, id);
      if (profileWallet == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileWallet = ItemProfileActionBinding.bind(profileWallet);

      id = R.id.profileWalletStat;
      TextView profileWalletStat = ViewBindings.findChildViewById(rootView, id);
      if (profileWalletStat == null) {
        break missingId;
      }

      id = R.id.profileWorks;
      View profileWorks = ViewBindings.findChildViewById(rootView, id);
      if (profileWorks == null) {
        break missingId;
      }
      ItemProfileActionBinding binding_profileWorks = ItemProfileActionBinding.bind(profileWorks);

      id = R.id.profileXpLabel;
      TextView profileXpLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileXpLabel == null) {
        break missingId;
      }

      // Last lookup in the order. Reaching the return below means every required id was found.
      id = R.id.profileXpProgress;
      ProgressBar profileXpProgress = ViewBindings.findChildViewById(rootView, id);
      if (profileXpProgress == null) {
        break missingId;
      }

      // The only place an instance is constructed. Arguments follow constructor order, with the
      // wrapper bindings in place of the raw included views.
      return new FragmentProfileBinding((NestedScrollView) rootView, guideEnabled,
          binding_profileAccess, profileAccessStatus, profileAccountButton, profileAdminSection,
          profileAppearance, binding_profileAudit, profileAvatar, binding_profileBadges,
          profileBookStat, binding_profileCardMarket, binding_profileCardVerify, binding_profileCards,
          binding_profileChallenges, binding_profileClub, binding_profileContent, profileCrashReport,
          binding_profileExports, binding_profileFinance, profileGuideHelp, binding_profileMissions,
          profileName, binding_profilePartnerDashboard, profilePartnerSection,
          binding_profilePartnerShipping, profilePhone, binding_profilePhysicalOrders,
          profilePointStat, binding_profilePurchases, binding_profileRank, profileReaderSection,
          binding_profileRevenue, binding_profileRewards, profileRole, binding_profileSales,
          binding_profileSettlements, binding_profileStreak, profileStreakStat, binding_profileUsers,
          binding_profileWallet, profileWalletStat, binding_profileWorks, profileXpLabel,
          profileXpProgress);
    }
    // Reached only through a break, with id set to the failed lookup. getResourceName turns the
    // numeric id into its full package:type/entry name for a readable message. For example, if the
    // profileAvatar lookup failed the name ends in id/profileAvatar. The call throws
    // Resources.NotFoundException if the id has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract of bind and of every field. A
    // caller that wants to tolerate a missing view has to catch this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
