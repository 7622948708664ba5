/*
 * Shows either a purchase prompt or a notice that purchase is unavailable, for one piece of
 * purchasable content whose ids and flags newInstance stores in the arguments. onCreate takes the
 * purchases manager, the fragment factory and the configuration from the application's
 * PurpleKioskContext, then reads the arguments. Purchase options count as available only when the
 * caller allowed them and purchases are enabled in the configuration. Accepting the prompt starts
 * a store purchase for the product id in purchase mode; otherwise it shows the issue purchase
 * fragment for the content id.
 */
package com.raltalor.purple.android.kiosk.purple;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.StyleResources;
import com.raltalor.purple.android.app.purple.kiosk.KioskApp;
import com.raltalor.purple.android.core.KioskContext;
import com.raltalor.purple.android.core.purchases.KioskPurchasesManager;
import com.raltalor.purple.android.kiosk.purple.model.PurchasableContent;

public class PurchaseDialog extends DependencyInjectedFragment {

    public static final String TAG = PurchaseDialog.class.getSimpleName();

    /**
     * Set in onCreate from the PurpleKioskContext rather than by injection, so it is null before
     * onCreate.
     */
    KioskPurchasesManager purchaser;

    KioskFragmentFactory fragmentFactory;

    KioskConfigurationManager settings;

    private String productId;

    private String contentId;

    private boolean purchaseMode;

    private boolean purchaseOptionsAvailable;

    /**
     * The application's kiosk context. onCreate throws when the application does not provide one
     * of this type.
     */
    private PurpleKioskContext purpleKioskContext;

    private void onPurchaseClick(
        final DialogInterface dialog,
        final int which
    ) {
        dialog.dismiss();
        // With purchaseMode true the product is bought directly; with false, the purchase fragment
        // opens, which is what IssueOpenDialog asks for.
        if (purchaseMode) {
            startPurchase();
        } else {
            final Fragment downloadFragment = fragmentFactory.createIssuePurchaseFragment(contentId, false);
            purpleKioskContext.showFragment(downloadFragment);
        }
    }

    public static PurchaseDialog newInstance(
        final PurchasableContent issue,
        final boolean purchaseMode,
        final boolean purchaseOptionsAvailable
    ) {
        final PurchaseDialog fragment = new PurchaseDialog();
        final Bundle args = new Bundle();
        args.putString("ARG_ISSUE_PRODUCT_ID", issue.getProductId());
        args.putString("ARG_ISSUE_CONTENT_ID", issue.getContentId());
        args.putBoolean("ARG_PURCHASE_MODE", purchaseMode);
        args.putBoolean("ARG_PURCHASE_OPTIONS_AVAILABLE", purchaseOptionsAvailable);
        fragment.setArguments(args);
        return fragment;
    }

    private void startPurchase() {
        // The fragment's context is cast to Activity, so the dialog must be hosted by an Activity.
        purchaser.purchase((Activity) getContext(), productId);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Without purchase options the dialog only informs the user, and its single button just
        // closes it.
        if (purchaseOptionsAvailable) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme);
            builder.setTitle(StringResources.purchase_dialog_title);
            builder.setMessage(StringResources.purchase_dialog_message);
            builder.setPositiveButton(StringResources.purchase_dialog_purchase, (dialog, which) -> onPurchaseClick(dialog, which));
            // A null listener makes cancel only dismiss the dialog.
            builder.setNegativeButton(StringResources.purchase_dialog_cancel, null);
            return builder.create();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), StyleResources.dialogTheme);
            builder.setTitle(StringResources.purchase_unavailable_title);
            builder.setMessage(StringResources.purchase_unavailable_message);
            builder.setPositiveButton(StringResources.purchase_unavailable_ok, null);
            return builder.create();
        }
    }

    /**
     * Dependencies are not injected; onCreate pulls them from the PurpleKioskContext instead.
     */
    @Override
    protected void injectComponent(final Context context) {

    }

    /**
     * Left empty because no FragmentComponent is used to supply this dialog's fields.
     */
    @Override
    protected void onComponentResolved(final FragmentComponent component) {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Application application = requireActivity().getApplication();
        // Both checks throw UnsupportedOperationException, so the dialog cannot be created outside
        // a KioskApp whose kiosk context is a PurpleKioskContext.
        if (application instanceof KioskApp) {
            KioskContext kioskContext = ((KioskApp) application).getKioskContext();
            if (kioskContext instanceof PurpleKioskContext) {
                purpleKioskContext = (PurpleKioskContext) kioskContext;
            } else {
                throw new UnsupportedOperationException("This dialog only works with a PurpleKioskContext");
            }
            purchaser = purpleKioskContext.getPurchaseManager();
            fragmentFactory = purpleKioskContext.getFragmentFactory();
            settings = purpleKioskContext.getKioskConfigurationManager();
        } else {
            throw new UnsupportedOperationException("This dialog only works in a PurpleApplication");
        }

        // Arguments must have been set by newInstance; any missing key reads as null or false.
        final Bundle arguments = getArguments();
        productId = arguments.getString("ARG_ISSUE_PRODUCT_ID");
        contentId = arguments.getString("ARG_ISSUE_CONTENT_ID");
        purchaseMode = arguments.getBoolean("ARG_PURCHASE_MODE");
        // A caller passing true while the configuration disables purchases still gets the
        // unavailable notice.
        purchaseOptionsAvailable = arguments.getBoolean("ARG_PURCHASE_OPTIONS_AVAILABLE")
            && settings.isPurchaseEnabled();
    }
}
