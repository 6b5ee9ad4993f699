/*
 * Shows a paywall with up to three premium offers (monthly, yearly, lifetime) and starts a
 * RevenueCat purchase for the offer the user picks. When the view is created, it reads theme
 * colours, binds the cards, loads the packages of the "default" offering from the application
 * object, and fills each card's price and trial text through refreshPackages. Tapping a card runs
 * setCurrent, which highlights that card, labels the buy button and stores the chosen package in
 * purchase; the buy button then hands that field to buy. After a successful purchase, the sale is
 * logged, a blocking progress dialog is shown for three seconds, and ActivityMain is restarted
 * with the premium flag set. A receiver registered for the "a_purchases" action reloads the
 * packages when a cmd_purchases_paywall command arrives; it is unregistered in onDestroyView.
 */
package com.elvitec.universalremote.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.PurchaseUtils;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.util.UtilsSystem;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PackageType;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.revenuecat.purchases.models.SubscriptionOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.time4j.CalendarUnit;
import net.time4j.PrettyTime;
import net.time4j.format.TextWidth;

public class FragmentPremium extends Fragment {

    private final String TAG = "FragmentPremium";
    /**
     * Handler bound to the main looper, so the delayed restart after a purchase runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by showProgressDialog and set back to null on dismiss, so at most one dialog
     * exists at a time.
     */
    private ProgressDialog mProgressDialog;

    private MaterialCardView cvMonthly;
    private TextView tvMonthlyText;
    private TextView tvMonthlyPrice;
    private MaterialCardView cvYearly;
    private TextView tvYearlyText;
    private TextView tvYearlyPrice;
    private MaterialCardView cvLifetime;
    private TextView tvLifetimeText;
    private TextView tvLifetimePrice;
    private MaterialButton btnBuy;
    /**
     * Filled by refreshPackages with the package of each type; each stays null until a package of
     * that type has been seen.
     */
    private Package pMonthly;
    private Package pAnnually;
    private Package pLifeTime;
    /**
     * Package picked by setCurrent and passed to buy; it is null until a card has been tapped.
     */
    private Package purchase;
    /**
     * Current packages of the "default" offering; an empty list hides all three cards.
     */
    private List<Package> packages;

    /**
     * When true, the screen leaves the system bar colours alone, hides its own back button and
     * adds no back-press callback.
     */
    private boolean isTablet;
    /**
     * Fill colour of the selected card, resolved once from the theme.
     */
    private int cSecondaryContainer;
    /**
     * Stroke widths in pixels used by setCurrent: dp2 for the selected card and dp05 for the other
     * two.
     */
    private int dp2;
    private int dp05;

    /**
     * Kept in a field so onDestroyView can unregister the same instance that was registered.
     */
    private CommandReceiver commandReceiver;

    public FragmentPremium() {
    }

    /**
     * Builds the fragment with an empty argument bundle; no arguments are read back.
     */
    public static FragmentPremium newInstance() {
        Bundle args = new Bundle();
        FragmentPremium fragment = new FragmentPremium();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.isTablet = getResources().getBoolean(R.bool.is_tablet);
        boolean is_light = getResources().getBoolean(R.bool.is_light);

        // One TypedValue is reused for three theme lookups, and each data value is copied out
        // before the next resolve overwrites it.
        TypedValue outValue = new TypedValue();
        this.getActivity().getTheme().resolveAttribute(com.google.android.material.R.attr.colorSecondaryContainer, outValue, true);
        this.cSecondaryContainer = outValue.data;

        this.getActivity().getTheme().resolveAttribute(R.attr.premium_header_background, outValue, true);
        int cHeaderBackground = outValue.data;

        this.getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, outValue, true);
        int cWindowBackground = outValue.data;

        // On phones, the status bar takes the header colour and the navigation bar takes the
        // window background, each passed together with is_light.
        if(!this.isTablet) {
            UtilsSystem.setStatusBarColor(this.getActivity(), cHeaderBackground, is_light);
            UtilsSystem.setNavigationBarColor(this.getActivity(), cWindowBackground, is_light);
        }

        Utils utils = new Utils(this.getActivity());
        // Converted once here and truncated to int pixels, because setStrokeWidth takes pixels.
        this.dp2 = (int) utils.dipToPixels(2f);
        this.dp05 = (int) utils.dipToPixels(1f);

        MaterialButton btnBack = view.findViewById(R.id.TOOLBAR_BACK);
        cvMonthly = view.findViewById(R.id.PREMIUM_MONTHLY);
        cvYearly = view.findViewById(R.id.PREMIUM_YEARLY);
        cvLifetime = view.findViewById(R.id.PREMIUM_LIFETIME);
        tvMonthlyText = view.findViewById(R.id.PREMIUM_MONTHLY_TEXT);
        tvMonthlyPrice = view.findViewById(R.id.PREMIUM_MONTHLY_PRICE);
        tvYearlyText = view.findViewById(R.id.PREMIUM_YEARLY_TEXT);
        tvYearlyPrice = view.findViewById(R.id.PREMIUM_YEARLY_PRICE);
        tvLifetimeText = view.findViewById(R.id.PREMIUM_LIFETIME_TEXT);
        tvLifetimePrice = view.findViewById(R.id.PREMIUM_LIFETIME_PRICE);
        btnBuy = view.findViewById(R.id.PREMIUM_OK);

        // Packages must be loaded before refreshPackages, which iterates over this list and
        // dereferences it.
        packages = getPurchases("default");
        refreshPackages();

        // Each card selects its own type; setCurrent reads the package field for that type, which
        // refreshPackages has set for every visible card.
        cvMonthly.setOnClickListener((v) -> setCurrent(PremiumType.MONTHLY));
        cvYearly.setOnClickListener((v) -> setCurrent(PremiumType.YEARLY));
        cvLifetime.setOnClickListener((v) -> setCurrent(PremiumType.LIFETIME));
        // Disabled until a card is chosen; setCurrent(NONE) below also hides the button.
        btnBuy.setEnabled(false);
        // The lambda reads the purchase field at click time, so it buys whichever card was
        // selected last.
        btnBuy.setOnClickListener((v -> buy(purchase)));

        // On tablets, the title is centred and the back button removed, because navigation is left
        // to the host.
        if(isTablet) {
            ((TextView)view.findViewById(R.id.TOOLBAR_TITLE)).setGravity(Gravity.CENTER);
            btnBack.setVisibility(View.GONE);
        } else {
            btnBack.setOnClickListener((v) -> {
                // Guards against clicks arriving after the activity has gone or is finishing.
                if(getActivity() == null || getActivity().isFinishing()) { return; }
                ((ActivityMain)this.getActivity()).back();
            });
        }

        // Starts with no card selected: all cards get the thin stroke and a transparent fill, and
        // the buy button is hidden.
        setCurrent(PremiumType.NONE);

        // The receiver is registered as exported for the "a_purchases" action and acts only on the
        // cmd_purchases_paywall extra.
        IntentFilter intentFilter = new IntentFilter("a_purchases");
        commandReceiver = new CommandReceiver();
        ContextCompat.registerReceiver(getActivity(), commandReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only phones route the system back press to ActivityMain.back, matching the toolbar back
        // button.
        if(!this.isTablet) {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if(getActivity() == null || getActivity().isFinishing()) { return; }
                    ((ActivityMain)getActivity()).back();
                }
            };
            // Tied to this fragment's lifecycle, so the dispatcher removes the callback once the
            // fragment is destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }

    /**
     * Walks the package list and, for each monthly, annual or lifetime package, stores it in its
     * field and fills that card's text and price; other package types are skipped. The text
     * becomes a trial-length label when the product has a free trial, and the empty-trial string
     * otherwise. It is then replaced by the purchased label when the customer info yields a date
     * for that product id. If two packages share a type, the later one wins, and cards with no
     * matching package are hidden.
     */
    private void refreshPackages() {
        if(this.getActivity() == null || this.getActivity().isFinishing()) { return; }

        boolean isMonthly = false;
        boolean isAnnually = false;
        boolean isLifetime = false;

        for(int i=0;i<packages.size();i++) {

            switch (packages.get(i).getPackageType()) {
                case ANNUAL:
                    this.pAnnually = packages.get(i);
                    // A non-null date from PurchaseUtils.getInfo for this product id is treated as
                    // "already owned" below.
                    Date annualDate = PurchaseUtils.getInfo(
                            ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                            pAnnually.getProduct().getId(), null);

                    if(this.pAnnually.getProduct().getSubscriptionOptions() != null &&
                            this.pAnnually.getProduct().getSubscriptionOptions().getFreeTrial() != null) {
                        SubscriptionOption freeTrial = this.pAnnually.getProduct().getSubscriptionOptions().getFreeTrial();
                        // The free phase's billing period value is printed as a count of days in
                        // the default locale; for example, a value of 7 in an English locale gives
                        // "7 days", which is inserted into premium_trial_days.
                        this.tvYearlyText.setText(getString(R.string.premium_trial_days,
                                PrettyTime.of(Locale.getDefault()).print(freeTrial.getFreePhase().getBillingPeriod().getValue(),
                                        CalendarUnit.DAYS, TextWidth.WIDE)));
                    } else {
                        this.tvYearlyText.setText(R.string.premium_trial_empty);
                    }
                    // The store's own formatted price string is shown, so the currency and format
                    // come from the store.
                    this.tvYearlyPrice.setText(this.pAnnually.getProduct().getPrice().getFormatted());

                    // Checked after the trial text so that an owned product shows the purchased
                    // label instead of the trial label.
                    if(annualDate != null) {
                        this.tvYearlyText.setText(R.string.premium_purchased);
                    }
                    isAnnually = true;
                    break;

                case MONTHLY:
                    // The monthly card follows the same steps as the annual one, using its own
                    // views.
                    this.pMonthly = packages.get(i);
                    Date monthDate = PurchaseUtils.getInfo(
                            ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                            pMonthly.getProduct().getId(), null);

                    if(this.pMonthly.getProduct().getSubscriptionOptions() != null &&
                            this.pMonthly.getProduct().getSubscriptionOptions().getFreeTrial() != null) {
                        SubscriptionOption freeTrial = this.pMonthly.getProduct().getSubscriptionOptions().getFreeTrial();
                        this.tvMonthlyText.setText(getString(R.string.premium_trial_days,
                                PrettyTime.of(Locale.getDefault()).print(freeTrial.getFreePhase().getBillingPeriod().getValue(),
                                        CalendarUnit.DAYS, TextWidth.WIDE)));
                    } else {
                        this.tvMonthlyText.setText(R.string.premium_trial_empty);
                    }
                    this.tvMonthlyPrice.setText(this.pMonthly.getProduct().getPrice().getFormatted());

                    if(monthDate != null) {
                        this.tvMonthlyText.setText(R.string.premium_purchased);
                    }
                    isMonthly = true;
                    break;

                case LIFETIME:
                    // Lifetime products go through the same free-trial check; without a trial they
                    // show premium_trial_empty.
                    this.pLifeTime = packages.get(i);
                    Date lifetimeDate = PurchaseUtils.getInfo(
                            ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                            this.pLifeTime.getProduct().getId(), null);

                    if(this.pLifeTime.getProduct().getSubscriptionOptions() != null &&
                            this.pLifeTime.getProduct().getSubscriptionOptions().getFreeTrial() != null) {
                        SubscriptionOption freeTrial = this.pLifeTime.getProduct().getSubscriptionOptions().getFreeTrial();
                        this.tvLifetimeText.setText(getString(R.string.premium_trial_days,
                                PrettyTime.of(Locale.getDefault()).print(freeTrial.getFreePhase().getBillingPeriod().getValue(),
                                        CalendarUnit.DAYS, TextWidth.WIDE)));
                    } else {
                        this.tvLifetimeText.setText(R.string.premium_trial_empty);
                    }
                    this.tvLifetimePrice.setText(this.pLifeTime.getProduct().getPrice().getFormatted());

                    if(lifetimeDate != null) {
                        this.tvLifetimeText.setText(R.string.premium_purchased);
                    }
                    isLifetime = true;
                    break;

                default:
                    break;
            }
        }
        // Visibility is recomputed on every refresh, so a card disappears if its package is no
        // longer offered.
        this.cvMonthly.setVisibility(isMonthly ? View.VISIBLE : View.GONE);
        this.cvYearly.setVisibility(isAnnually ? View.VISIBLE : View.GONE);
        this.cvLifetime.setVisibility(isLifetime ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts a store purchase through the shared Purchases instance for the given package. It
     * returns at once when the activity is gone or the package is null, which is the case before
     * any card is chosen.
     */
    private void buy(Package purchase) {
        if(this.getActivity() == null || this.getActivity().isFinishing()) { return; }
        if(purchase == null) { return; }

        PurchaseParams params = new PurchaseParams.Builder(this.getActivity() ,purchase).build();
        Purchases.getSharedInstance().purchase(params,
                new PurchaseCallback() {
                    @Override
                    public void onCompleted(@NonNull StoreTransaction transaction, @NonNull CustomerInfo customerInfo) {
                        // The callback can arrive after the user has left the screen, so the
                        // activity is checked before any UI work.
                        if(getActivity() == null || getActivity().isFinishing()) { return; }

                        // Logs the sale by kind: a lifetime package as a purchase, a subscription
                        // with a free-trial phase as a trial, and any other as a plain
                        // subscription.
                        if(purchase.getPackageType() == PackageType.LIFETIME) {
                            Logs.purchase(getActivity(), transaction, purchase);

                        } else if(purchase.getProduct().getSubscriptionOptions() != null &&
                                purchase.getProduct().getSubscriptionOptions().getFreeTrial() != null &&
                                purchase.getProduct().getSubscriptionOptions().getFreeTrial().getFreePhase() != null) {
                            Logs.trial(getActivity(), transaction, purchase);
                        } else {
                            Logs.subscribe(getActivity(), transaction, purchase);
                        }
                        // The dialog cannot be cancelled, which blocks input during the 3000 ms
                        // wait before the restart.
                        showProgressDialog();
                        // Give the purchase state time to settle before restarting the activity
                        handler.postDelayed(() -> {
                            // Checked again because the activity may have finished during the
                            // delay; in that case the dialog is not dismissed here.
                            if(getActivity() == null || getActivity().isFinishing()) { return; }
                            dismissProgressDialog();
                            reloadApp();
                        }, 3000);
                    }

                    @Override
                    public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                        // Errors, including a cancel by the user, are only logged, and the
                        // selection and button stay as they were.
                        Log.e(TAG, error.getMessage() + ", userCancelled: " + userCancelled);
                    }
                });
    }

    /**
     * Restarts ActivityMain in a new, cleared task without animation and with PARAM_OPEN_PREMIUM
     * set to true, then finishes the current activity.
     */
    private void reloadApp() {
        if(getActivity() == null || getActivity().isFinishing()) { return; }

        Intent intent = new Intent(getActivity(), ActivityMain.class) .setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(CommonParam.PARAM_OPEN_PREMIUM, true);
        getActivity().startActivity(intent);
        // Zero enter and exit animations make the restart look like an in-place reload.
        getActivity().overridePendingTransition(0, 0);
        this.getActivity().finish();
    }

    /**
     * Highlights the chosen card with the secondary-container fill and the wide stroke, resets the
     * other two to transparent with the thin stroke, and points purchase at the matching package.
     * The button reads premium_purchased when the customer info has a date for that product.
     * Otherwise it reads subscribe for the two subscriptions and purchase for lifetime.
     */
    private void setCurrent(PremiumType premiumType) {
        if(this.getActivity() == null || this.getActivity().isFinishing()) { return; }

        switch (premiumType) {
            case MONTHLY:
                this.btnBuy.setEnabled(true);
                this.cvMonthly.setCardBackgroundColor(this.cSecondaryContainer);
                this.cvMonthly.setStrokeWidth(this.dp2);
                this.cvYearly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvYearly.setStrokeWidth(this.dp05);
                this.cvLifetime.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvLifetime.setStrokeWidth(this.dp05);
                // This dereferences pMonthly, so it relies on refreshPackages having found a
                // monthly package, which is true whenever its card is visible.
                Date monthDate = PurchaseUtils.getInfo(
                        ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                        pMonthly.getProduct().getId(), null);
                if(monthDate != null) {
                    this.btnBuy.setText(R.string.premium_purchased);
                } else {
                    this.btnBuy.setText(R.string.premium_subscribe);
                }
                this.btnBuy.setVisibility(View.VISIBLE);
                this.purchase = this.pMonthly;
                break;

            case YEARLY:
                this.btnBuy.setEnabled(true);
                this.cvMonthly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvMonthly.setStrokeWidth(this.dp05);
                this.cvYearly.setCardBackgroundColor(this.cSecondaryContainer);
                this.cvYearly.setStrokeWidth(this.dp2);
                this.cvLifetime.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvLifetime.setStrokeWidth(this.dp05);
                Date annualDate = PurchaseUtils.getInfo(
                        ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                        pAnnually.getProduct().getId(), null);
                if(annualDate != null) {
                    this.btnBuy.setText(R.string.premium_purchased);
                } else {
                    this.btnBuy.setText(R.string.premium_subscribe);
                }
                this.btnBuy.setVisibility(View.VISIBLE);
                this.purchase = this.pAnnually;
                break;

            case LIFETIME:
                this.btnBuy.setEnabled(true);
                this.cvMonthly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvMonthly.setStrokeWidth(this.dp05);
                this.cvYearly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvYearly.setStrokeWidth(this.dp05);
                this.cvLifetime.setCardBackgroundColor(this.cSecondaryContainer);
                this.cvLifetime.setStrokeWidth(this.dp2);
                Date lifetimeDate = PurchaseUtils.getInfo(
                        ((AppTv) this.getActivity().getApplication()).getCustomerInfo(),
                        pLifeTime.getProduct().getId(), null);
                if(lifetimeDate != null) {
                    btnBuy.setText(R.string.premium_purchased);
                } else {
                    btnBuy.setText(R.string.premium_purchase);
                }
                this.btnBuy.setVisibility(View.VISIBLE);
                this.purchase = this.pLifeTime;
                break;

            // NONE changes only the looks and hides the button; purchase and the button's enabled
            // state keep their earlier values.
            case NONE:
                this.cvMonthly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvMonthly.setStrokeWidth(this.dp05);
                this.cvYearly.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvYearly.setStrokeWidth(this.dp05);
                this.cvLifetime.setCardBackgroundColor(Color.TRANSPARENT);
                this.cvLifetime.setStrokeWidth(this.dp05);
                this.btnBuy.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Any exception from unregistering, such as when no receiver is registered, is swallowed
        // so the view can still be torn down.
        try {
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ignored) {}
        super.onDestroyView();
    }

    /**
     * Looks up an offering by id among the offerings held by the application object and returns
     * its available packages. A missing activity, offerings not yet loaded, or an unknown id each
     * return a new empty list.
     */
    private List<Package> getPurchases(String offeringID) {
        if(this.getActivity() == null || this.getActivity().isFinishing()) { return new ArrayList<>(); }

        if (((AppTv)this.getActivity().getApplication()).getOfferings() == null) {
            return new ArrayList<>();
        } else {
            Offering offerings = ((AppTv)this.getActivity().getApplication()).getOfferings().getAll().get(offeringID);
            if(offerings == null) {
                return new ArrayList<>();
            } else {
                return offerings.getAvailablePackages();
            }
        }
    }

    /**
     * NONE means no card is selected and is used only to reset the screen.
     */
    private enum PremiumType {
        MONTHLY,
        YEARLY,
        LIFETIME,
        NONE
    }

    /**
     * Inner receiver, so it can reload the fragment's packages; onReceive runs on the main thread
     * because no handler is given at registration.
     */
    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Broadcasts without a "cmd" extra, or with any other command, are ignored.
                String cmd = intent.getStringExtra("cmd");
                if(cmd == null) { return; }

                switch (cmd) {

                    case "cmd_purchases_paywall":
                        // Re-reads the offering and redraws the cards; the current card selection
                        // and button state are not reset.
                        packages = getPurchases("default");
                        refreshPackages();
                        break;

                }

            } catch (Exception e) {
                // Any failure during the refresh is printed and not rethrown out of onReceive.
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows an indeterminate, non-cancellable loading dialog; it does nothing if a dialog already
     * exists, even one that is no longer showing.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog only if it is showing, then always clears the field so the next
     * showProgressDialog builds a fresh dialog.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

}
