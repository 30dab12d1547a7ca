/*
 * Shows a full-screen subscription panel built from a layout, filling in the price text and
 * showing or hiding the note about unpublished bought issues from its Bundle arguments.
 * newInstance stores those two values as arguments, and the caller supplies the delegate and the
 * ProductDetails afterwards through setters. Pressing Subscribe dismisses the panel and then hands
 * the stored ProductDetails to the delegate. The close button only dismisses it.
 */
package tw.com.renberio.scmagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;

/**
 * The one-year subscription panel: shows the price, notes when already bought issues are still
 * unpublished, and hands the subscription product to the delegate when Subscribe is pressed.
 */
public class SubscribeDialog extends DialogFragment {

    /**
     * Receives the ProductDetails given to setSubscribeProductDetails, which is null if that
     * setter was never called.
     */
    public interface SubscribeDialogDelegate {
        void onPressSubscribeButton(ProductDetails productDetails);
    }

    /**
     * Argument keys; onCreateDialog reads the same two keys back from the Bundle that newInstance
     * wrote.
     */
    private static final String PRICE_DISPLAY_KEY = "PriceDisplay";
    private static final String UNPUBLISHED_AVAILABLE_KEY = "IsAnyUnpublishedItemAvailable";

    /**
     * Both are plain fields rather than arguments, so a dialog that Android re-creates from its
     * arguments starts with them null until the caller sets them again.
     */
    private SubscribeDialogDelegate mDelegate = null;
    private ProductDetails mProductDetails = null;

    /**
     * The price string is shown as given, inserted into the subscribe_price_format resource; no
     * formatting happens here.
     */
    public static SubscribeDialog newInstance(String szPriceDisplay, boolean isAnyUnpublishedItemAvailable) {
        SubscribeDialog dialog = new SubscribeDialog();
        Bundle args = new Bundle();
        args.putString(PRICE_DISPLAY_KEY, szPriceDisplay);
        args.putBoolean(UNPUBLISHED_AVAILABLE_KEY, isAnyUnpublishedItemAvailable);
        dialog.setArguments(args);

        return dialog;
    }

    public void setDelegate(SubscribeDialogDelegate delegate) {
        mDelegate = delegate;
    }

    public void setSubscribeProductDetails(ProductDetails productDetails) {
        mProductDetails = productDetails;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments fall back to an empty price and a hidden note, so the dialog still
        // builds without newInstance.
        Bundle args = getArguments();
        String szPriceDisplay = args != null ? args.getString(PRICE_DISPLAY_KEY, "") : "";
        boolean isAnyUnpublishedItemAvailable = args != null && args.getBoolean(UNPUBLISHED_AVAILABLE_KEY, false);

        RelativeLayout dialogView = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.layout_subscribe, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.FullScreenDialogStyle);
        builder.setCancelable(false);
        builder.setView(dialogView);

        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the inflated layout draw its own panel in place
            // of the default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        TextView priceTextView = dialogView.findViewById(R.id.textview_price);
        priceTextView.setText(getString(R.string.subscribe_price_format, szPriceDisplay));

        TextView unpublishedTextView = dialogView.findViewById(R.id.textview_unpublished_note);
        // GONE rather than INVISIBLE, so the note takes no space when no unpublished issue is
        // bought.
        unpublishedTextView.setVisibility(isAnyUnpublishedItemAvailable ? View.VISIBLE : View.GONE);

        Button btnSubscribe = dialogView.findViewById(R.id.btn_subscribe);
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is dismissed before the delegate runs, so whatever the delegate opens
                // starts with this dialog already closing; without a delegate the press only
                // closes it.
                dismiss();

                if (mDelegate != null) {
                    mDelegate.onPressSubscribeButton(mProductDetails);
                }
            }
        });

        ImageButton btnClose = dialogView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }
}
