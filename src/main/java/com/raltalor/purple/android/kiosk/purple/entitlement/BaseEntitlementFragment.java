/*
 * Provides the shared sign-in form that the entitlement screens extend. It binds the title,
 * username and password fields, the submit button, optional error text and loading overlay, the
 * header icon and three underlined links in onViewCreated, and releases them in onDestroyView. A
 * presenter drives the form through the EntitlementView methods here: it switches between the
 * sign-in and signed-in states, sets field types, length limits and visibility, and shows errors
 * or the account dialog. Input flows back the other way, because clicks and keyboard send actions
 * call presenter methods, and clicks are ignored while the loading overlay is visible. Results
 * from the child dialogs come back through onDialogResult.
 */
package com.raltalor.purple.android.kiosk.purple.entitlement;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.raltalor.purple.android.app.purple.StringResources;
import com.raltalor.purple.android.app.purple.ColorResources;
import com.raltalor.purple.android.app.purple.ViewIds;
import com.raltalor.purple.android.core.KioskTrackingService;
import com.raltalor.purple.android.kiosk.purple.FragmentComponent;
import com.raltalor.purple.android.kiosk.purple.BasePresenterFragment;
import com.raltalor.purple.android.util.ToolbarProvider;
import com.raltalor.purple.android.util.drawable.DrawableUtils;
import com.raltalor.purple.android.util.ui.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEntitlementFragment<V extends EntitlementView, T extends BaseEntitlementPresenter<V>> extends
        BasePresenterFragment<V, T> implements EntitlementView, View.OnClickListener, ToolbarProvider {

    private static final Logger logger = LoggerFactory.getLogger(BaseEntitlementFragment.class);

    /**
     * Shared empty filter array, passed to setFilters when a max length is zero or negative so
     * that any earlier length limit is removed.
     */
    private static final InputFilter[] NO_FILTERS = new InputFilter[0];

    /**
     * Title field of entitlement dialog.
     */
    protected TextView titleView;

    /**
     * Parent of the sign-up, forgot-password and help links, hidden as one group when none of them
     * should show.
     */
    protected View linksContainer;

    protected EditText usernameField;

    protected EditText passwordField;

    /**
     * Button submits username and password fields.
     */
    protected Button submitButton;

    protected View loadingOverlay;

    protected TextView signUpView;

    protected TextView forgotPasswordView;

    protected TextView helpView;

    /**
     * Optional error display
     */
    protected TextView errorView;

    protected ImageView iconView;

    protected KioskTrackingService trackingService;

    public BaseEntitlementFragment() {
    }

    /**
     * Passes keepState straight to the base presenter fragment; both concrete subclasses here pass
     * true.
     */
    public BaseEntitlementFragment(boolean keepState) {
        super(keepState);
    }

    /**
     * Installed only when the password field is disabled. A send action is always consumed, but
     * login starts only if the username has text, so an empty field does nothing. Any other action
     * returns false and is left to the default editor handling.
     */
    private boolean onUsernameEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            final boolean usernameIsEmpty = usernameField.getText().toString().isEmpty();
            if (!usernameIsEmpty) {
                presenter().login();
            }
            return true;
        }
        return false;
    }

    /**
     * A send action from the password field always starts login, even with empty fields, so
     * checking the input is left to the presenter.
     */
    private boolean onPasswordEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            presenter().login();
            return true;
        }
        return false;
    }

    /**
     * Shows the error in a dialog owned by the child fragment manager. When that dialog reports a
     * result, onDialogResult hides the loading overlay again.
     */
    private void showError(final String errorMessage) {
        ErrorDialogFragment.newInstance(getString(StringResources.error_dialog_title), errorMessage)
                .show(getChildFragmentManager(), ErrorDialogFragment.TAG);
    }

    /**
     * Drops every view reference and detaches the click listeners that onViewCreated set to this
     * fragment. Methods that use these fields without a null check, such as setOnline or
     * getUsername, must not be called between here and the next onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        linksContainer = null;
        titleView = null;
        usernameField = null;
        passwordField = null;
        if (signUpView != null) {
            signUpView.setOnClickListener(null);
            signUpView = null;
        }
        if (forgotPasswordView != null) {
            forgotPasswordView.setOnClickListener(null);
            forgotPasswordView = null;
        }
        if (helpView != null) {
            helpView.setOnClickListener(null);
            helpView = null;
        }
        errorView = null;
        loadingOverlay = null;
        iconView = null;
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
            submitButton = null;
        }
    }

    @Override
    public void showSignedIn(final String errorMessage) {
        // Switches the form to the signed-in state and hides the login fields.
        submitButton.setText(StringResources.email_submit);
        titleView.setText(StringResources.email_title);
        // The error view is optional in the layout. A non-empty message is shown in it, while a
        // null or empty message hides it.
        if (errorView != null) {
            if (!TextUtils.isEmpty(errorMessage)) {
                errorView.setText(errorMessage);
                errorView.setVisibility(View.VISIBLE);
            } else {
                errorView.setVisibility(View.GONE);
            }
        }
        setUsernameVisible(false);
        setPasswordVisible(false);
    }

    @Override
    public void setPasswordType(final KioskEntitlementTextType textType) {
        // TEXT gives a plain field with suggestions turned off, and PASSWORD masks the input.
        // After the switch, the password field's send listener is attached in every case,
        // including DISABLED, where the field is hidden.
        switch (textType) {
            case DISABLED:
                passwordField.setVisibility(View.GONE);
                // With no password field, the username field takes the send action so it can
                // submit on its own.
                usernameField.setImeOptions(EditorInfo.IME_ACTION_SEND);
                usernameField.setOnEditorActionListener((final TextView view, final int actionId, final KeyEvent event) ->
                {
                    return onUsernameEditorAction(view, actionId, event);
                });
                break;
            case TEXT:
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case PASSWORD:
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
        passwordField.setOnEditorActionListener((final TextView view, final int actionId, final KeyEvent event) ->
        {
            return onPasswordEditorAction(view, actionId, event);
        });
    }

    @Override
    public void showGenericError() {
        showError(getString(StringResources.generic_error));
    }

    @Override
    public void showAccountScreen() {
        AccountDialogFragment.newInstance().show(getChildFragmentManager(), AccountDialogFragment.TAG);
    }

    @Override
    public void setLinksVisible(boolean showSignUp, boolean showForgotPassword, boolean showHelp) {
        // When all three flags are false only the container is hidden and the links' own
        // visibility is left as it was. For example, (true, false, false) shows the container with
        // only the sign-up link.
        if (showSignUp || showForgotPassword || showHelp) {
            linksContainer.setVisibility(View.VISIBLE);
            signUpView.setVisibility(showSignUp ? View.VISIBLE : View.GONE);
            forgotPasswordView.setVisibility(showForgotPassword ? View.VISIBLE : View.GONE);
            helpView.setVisibility(showHelp ? View.VISIBLE : View.GONE);
        } else {
            linksContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHeaderVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void injectComponent(final FragmentComponent fragmentComponent) {
        // Initializes the component before reading the tracking service from it. Subclasses call
        // this first and then run their own injection.
        fragmentComponent.initialize();
        trackingService = fragmentComponent.trackingService();
    }

    /**
     * A positive button on the account dialog logs out, and any other button does nothing. Any
     * result from the error dialog hides the loading overlay, so the form becomes clickable again.
     */
    @Override
    public void onDialogResult(DialogFragment fragment, int resultCode) {
        if (fragment instanceof AccountDialogFragment) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                presenter().logout();
            }
        } else if (fragment instanceof ErrorDialogFragment) {
            hideLoading();
        }
    }

    /**
     * The title, fields, links, icon and submit button are used without null checks, so every
     * layout that uses this class must contain them. Only the error text and the loading overlay
     * may be missing. The links are underlined by OR-ing the underline flag into their existing
     * paint flags.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        linksContainer = view.findViewById(ViewIds.links_container);

        titleView = view.findViewById(ViewIds.title);
        usernameField = view.findViewById(ViewIds.username);
        passwordField = view.findViewById(ViewIds.password);

        signUpView = view.findViewById(ViewIds.sign_up_link);
        signUpView.setPaintFlags(signUpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signUpView.setOnClickListener(this);

        forgotPasswordView = view.findViewById(ViewIds.forgot_password_link);
        forgotPasswordView.setPaintFlags(forgotPasswordView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordView.setOnClickListener(this);

        helpView = view.findViewById(ViewIds.help_link);
        helpView.setPaintFlags(helpView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpView.setOnClickListener(this);

        // error and loading (both optional)
        errorView = view.findViewById(ViewIds.error_text);
        loadingOverlay = view.findViewById(ViewIds.loading_overlay);

        iconView = view.findViewById(ViewIds.header_icon);
        // Replaces the icon's current drawable with a tinted one.
        Drawable drawable = DrawableUtils.tint(getContext(), iconView.getDrawable(), ColorResources.entitlement_icon_tint);
        iconView.setImageDrawable(drawable);

        submitButton = view.findViewById(ViewIds.submit_button);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void setPasswordMaxLength(final int count) {
        // A positive count installs one LengthFilter, so 8 caps input at 8 characters, while 0 or
        // a negative count clears the limit. setFilters replaces the whole filter array, so any
        // other filters on the field are dropped too.
        final InputFilter[] filters = (count > 0) ? new InputFilter[]{new InputFilter.LengthFilter(count)} : NO_FILTERS;
        passwordField.setFilters(filters);
    }

    /**
     * Reverses showSignedIn. The title comes from the overridable updateTitle, the error is
     * hidden, the button shows the login label, the username is shown, and the password is shown
     * only if asked.
     */
    @Override
    public void showSignInForm(boolean showPassword) {
        updateTitle();
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        submitButton.setText(StringResources.login_submit);
        setUsernameVisible(true);
        setPasswordVisible(showPassword);
    }

    @Override
    public void showApiError(final EntitlementApiError error) {
        showError(error.getMessage(getContext()));
    }

    /**
     * Hook for subclasses to pick a different title; this version always sets the login title.
     */
    protected void updateTitle() {
        titleView.setText(StringResources.login_title);
    }

    @Override
    public void setUsernameMaxLength(final int count) {
        // Uses the same rule as setPasswordMaxLength, but on the username field.
        final InputFilter[] filters = (count > 0) ? new InputFilter[]{new InputFilter.LengthFilter(count)} : NO_FILTERS;
        usernameField.setFilters(filters);
    }

    @Override
    public void resetForm() {
        usernameField.setText("");
        passwordField.setText("");
    }

    @Override
    public void setTrialEnabled(final boolean trialEnabled) {
        titleView.setVisibility(trialEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getPassword() {
        return passwordField.getText().toString();
    }

    @Override
    public void setPasswordVisible(final boolean visible) {
        passwordField.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void hideLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUsernameVisible(final boolean visible) {
        usernameField.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * One listener serves the submit button and all three links, so the view id picks the branch.
     * Each link passes its own displayed text to the presenter as the URL, so that text must be
     * the address itself.
     */
    @Override
    public void onClick(View v) {
        if (loadingOverlay != null && loadingOverlay.getVisibility() == View.VISIBLE) {
            return;
        }
        if (v.getId() == ViewIds.submit_button) {
            presenter().onLoginClicked();
        } else if (v.getId() == ViewIds.sign_up_link) {
            String url = signUpView.getText().toString();
            presenter().onSignUpClicked(url);
        } else if (v.getId() == ViewIds.forgot_password_link) {
            String url = forgotPasswordView.getText().toString();
            presenter().onForgotPasswordClicked(url);
        } else if (v.getId() == ViewIds.help_link) {
            String url = helpView.getText().toString();
            presenter().onHelpClicked(url);
        }
    }

    @Override
    public void setUsernameType(final KioskEntitlementTextType textType) {
        // Only TEXT and PASSWORD change the username field, and any other type, such as DISABLED,
        // leaves its input type as it is.
        switch (textType) {
            case TEXT:
                usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case PASSWORD:
                usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
        }
    }

    @Override
    public void showLoading() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showKeyboard() {
        // Does nothing when the fragment has no activity or no view, for example after it has been
        // detached.
        FragmentActivity activity = getActivity();
        View formView = getView();
        if (activity != null && formView != null) {
            ActivityUtils.showKeyboard(activity, formView);
        }
    }

    @Override
    public String getUsername() {
        return usernameField.getText().toString();
    }

    @Override
    public void setOnline(final boolean online) {
        // The submit button is enabled exactly while the presenter reports the device as online.
        submitButton.setEnabled(online);
    }

    @Override
    public boolean openLink(final String url) {
        return ActivityUtils.openUrl(getActivity(), url);
    }
}
