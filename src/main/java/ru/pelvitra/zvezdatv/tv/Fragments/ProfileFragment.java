/*
 * Builds the TV profile screen, choosing a signed-in or signed-out layout from the static User
 * state when the view is created, and wiring D-pad key and focus handlers that decide where focus
 * may move. In the signed-in layout, the notification and auto-renew toggles flip local flags and
 * send them with putProfile, copying them into User only when the server answers. The premium
 * entry either opens a right-hand panel or starts a QR-code purchase. The QR dialog and the
 * card-form WebView both store the server's order id in orderId and lead into checkOrder, which
 * polls getOrder on mHandler 2000 ms after each undecided answer. A confirmed payment or an
 * accepted promocode leads to refreshProfile, which reloads profile flags into User and then calls
 * updatePremiumStatus to fill subscriptionHint. Network calls run on the RxJava io scheduler with
 * no observeOn, so their callbacks run off the main thread, and UI work in several of them is
 * wrapped in runOnUiThread.
 */
package ru.pelvitra.zvezdatv.tv.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.common.Fragments.OnFragmentInteractionListener;
import ru.pelvitra.zvezdatv.tv.MainActivity;

public class ProfileFragment extends Fragment {
    RelativeLayout layoutLoggedIn;
    RelativeLayout layoutLoggedOut;
    TextView register;
    TextView log_in;

    TextView logout;
    TextView email;
    TextView subscriptionHint;

    RelativeLayout notificationSwitchLayout;
    SwitchCompat notificationSwitch;

    TextView subscriptionManagement;
    TextView subscriptionButtonHint;
    LinearLayout rightSide;
    RelativeLayout subscriptionSwitchLayout;
    SwitchCompat subscriptionSwitch;
    TextView cardManagement;
    TextView version;
    LinearLayout rightSideUnsubscribed;
    TextView promocodeManagement;


    TextView loggedInPolicy;
    TextView loggedOutPolicy;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * carries both the checkOrder polling chain and the delayed focus request in onResume, so
     * removeCallbacks(checkOrder) stops any pending poll.
     */
    private Handler mHandler = new Handler();

    private PackageInfo pInfo; // текущая версия приложения

    /**
     * These mirror the two switches and are the values sent to the server. They are flipped on
     * click before the request, so they hold the new state even while User still holds the old
     * one.
     */
    boolean notificationChecked = false;
    boolean subscriptionChecked = false;

    /**
     * Empty until a payment form or QR request succeeds. Both purchase paths overwrite it, so
     * checkOrder always polls the most recently created order.
     */
    String orderId = "";

    /**
     * Each field keeps the latest dialog of its kind so later code can cancel it. errorDialog is
     * reused for payment errors, promocode results and the QR failure dialog, so opening one of
     * these cancels whichever of them was showing.
     */
    private Dialog paymentDialog;
    private Dialog qrcodeDialog;
    private Dialog awaitDialog;
    private Dialog errorDialog;
    private Dialog successDialog;
    private Dialog privacyPolicyDialog;
    private Dialog promocodeDialog;

    /* Проверка статуса оплаты заказа */
    Runnable checkOrder = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire 2000 ms after the fragment was detached, in which case it
            // stops without rescheduling and the polling chain ends.
            if (getContext() == null) {
                return;
            }
            ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (getActivity() == null) {
                        return;
                    }

                    JSONObject result = null;
                    try {
                        result = jsonObject.getJSONObject("result");
                        String normalState = result.getString("normal_state");

                        // The state is compared in lower case, so a server value of SUCCESS or
                        // Success also counts as paid.
                        if (normalState.toLowerCase().equals("success")) {
                            //Успешно оплачено
                            if (paymentDialog != null) {
                                // Both purchase dialogs are closed because the order may have been
                                // paid from either the card form or the QR code.
                                paymentDialog.cancel();
                            }
                            if (qrcodeDialog != null) {
                                qrcodeDialog.cancel();
                            }
                            openSuccessDialog();
                        } else if (normalState.toLowerCase().equals("error")) {
                            //Транзакция не прошла
                            if (paymentDialog != null && paymentDialog.isShowing()) {
                                paymentDialog.cancel();
                                openErrorDialog();
                            }

                            if (qrcodeDialog != null) {
                                qrcodeDialog.cancel();
                            }
                        } else {
                            // Any other state, such as a pending one, schedules the same runnable
                            // again, and this is the only branch that keeps polling. A JSON error
                            // or a failed request ends the chain.
                            mHandler.postDelayed(checkOrder, 2000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed status request shows the payment error dialog and does not
                    // reschedule, so polling stops here.
                    openErrorDialog();
                }
            };
            // subscribeOn moves the request to an io thread. With no observeOn, onSuccess and
            // onError also run there.
            apiZvezdatv.getOrder(orderId).subscribeOn(Schedulers.io()).subscribe(observer);
        }
    };

    View.OnFocusChangeListener simpleFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // Focusing any view other than the two reached from the panel hides the panel, so
                // moving left from the switch back to subscriptionManagement closes it.
                if (!view.equals(subscriptionSwitchLayout) && !view.equals(cardManagement)) {
                    rightSide.setVisibility(View.GONE);
                }
                view.setBackground(getResources().getDrawable(R.drawable.profile_focused));
                ((MainActivity) getActivity()).minimizeMenu();
                ((MainActivity)getActivity()).lastFragmentFocus = view;
            } else {
                // On focus loss the normal background is restored, except for
                // subscriptionManagement while the panel is open. That keeps its active background
                // as a marker of which entry the panel belongs to.
                if (!view.equals(subscriptionManagement) || rightSide.getVisibility() != View.VISIBLE) {
                    view.setBackground(getResources().getDrawable(R.drawable.profile_normal));
                }
            }
        }
    };

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        layoutLoggedIn = view.findViewById(R.id.layoutLoggedIn);
        layoutLoggedOut = view.findViewById(R.id.layoutLoggedOut);

        register = view.findViewById(R.id.register);
        log_in = view.findViewById(R.id.log_in);

        email = view.findViewById(R.id.email);
        subscriptionHint = view.findViewById(R.id.subscriptionHint);

        logout = view.findViewById(R.id.logout);

        notificationSwitchLayout = view.findViewById(R.id.notificationSwitchLayout);
        notificationSwitch = view.findViewById(R.id.notificationSwitch);

        subscriptionManagement = view.findViewById(R.id.subscriptionManagement);
        subscriptionButtonHint = view.findViewById(R.id.subscriptionButtonHint);

        rightSide = view.findViewById(R.id.rightSide);

        subscriptionSwitchLayout = view.findViewById(R.id.subscriptionSwitchLayout);
        subscriptionSwitch = view.findViewById(R.id.subscriptionSwitch);
        cardManagement = view.findViewById(R.id.cardManagement);
        version = view.findViewById(R.id.version);

        rightSideUnsubscribed = view.findViewById(R.id.rightSideUnsubscribed);
        promocodeManagement = view.findViewById(R.id.promocodeManagement);

        loggedInPolicy = view.findViewById(R.id.logged_in_policy);
        loggedOutPolicy = view.findViewById(R.id.logged_out_policy);

        // The layout is chosen once per onCreateView from the static flag, so a later sign-in or
        // sign-out is reflected only when the view is created again.
        if (User.logged_in) {
            layoutLoggedIn.setVisibility(View.VISIBLE);
            layoutLoggedOut.setVisibility(View.GONE);

            email.setText(User.email);

            // Only the signed-in controls get the shared focus listener here, and the signed-out
            // ones get it in the else branch.
            logout.setOnFocusChangeListener(simpleFocusChange);
            notificationSwitchLayout.setOnFocusChangeListener(simpleFocusChange);
            subscriptionManagement.setOnFocusChangeListener(simpleFocusChange);
            subscriptionSwitchLayout.setOnFocusChangeListener(simpleFocusChange);
            cardManagement.setOnFocusChangeListener(simpleFocusChange);
            promocodeManagement.setOnFocusChangeListener(simpleFocusChange);
            loggedInPolicy.setOnFocusChangeListener(simpleFocusChange);

            // The switch and the local flag start from the stored User value, and every later
            // toggle flips the local flag.
            notificationSwitch.setChecked(User.smarttv_notification);
            notificationChecked = User.smarttv_notification;

            subscriptionManagement.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // DPAD_RIGHT opens the panel only with an active premium. Otherwise the key is
                    // not consumed and normal focus search moves focus. The background and
                    // visibility are set before requestFocus because the focus-loss check in
                    // simpleFocusChange reads the panel's visibility.
                    if (User.smarttv_active_premium && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        subscriptionManagement.setBackground(getResources().getDrawable(R.drawable.profile_active));
                        rightSide.setVisibility(View.VISIBLE);
                        subscriptionSwitchLayout.requestFocus();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            });

            subscriptionSwitchLayout.setOnKeyListener((v, keyCode, event) -> {
                // DPAD_UP is consumed on both key down and key up.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // LEFT or BACK sends focus back to subscriptionManagement. Its focus gain runs
                    // simpleFocusChange, which hides the panel.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                        subscriptionManagement.requestFocus();
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            });

            cardManagement.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) {
                        subscriptionManagement.requestFocus();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            });

            subscriptionSwitch.setChecked(User.smarttv_premium_prolongation);
            subscriptionChecked = User.smarttv_premium_prolongation;

            // The switch and flag flip before the request is sent. If the request fails, onError
            // does nothing, so the switch shows the new value while User keeps the old one.
            subscriptionSwitchLayout.setOnClickListener(view1 -> {
                if (subscriptionChecked) {
                    subscriptionSwitch.setChecked(false);
                    subscriptionChecked = false;
                } else {
                    subscriptionSwitch.setChecked(true);
                    subscriptionChecked = true;
                }

                ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
                DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (getActivity() == null) {
                            return;
                        }

                        // User is updated only after the server accepts the change.
                        // updatePremiumStatus then reloads the hint, whose wording depends on
                        // whether auto-renew is on.
                        User.smarttv_premium_prolongation = subscriptionChecked;
                        User.saveUser(getContext());
                        updatePremiumStatus();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                };
                // The body is a single form field, for example smarttv_premium_prolongation=true
                // after switching renewal on.
                apiZvezdatv.putProfile("smarttv_premium_prolongation=" + String.valueOf(subscriptionChecked)).subscribeOn(Schedulers.io()).subscribe(observer);
            });

            logout.setOnClickListener(view1 -> {
                ((MainActivity) getActivity()).showLogoutPopup();
            });

            notificationSwitchLayout.setOnClickListener(view1 -> {
                if (notificationChecked) {
                    notificationSwitch.setChecked(false);
                    notificationChecked = false;
                } else {
                    notificationSwitch.setChecked(true);
                    notificationChecked = true;
                }


                ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
                DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (getActivity() == null) {
                            return;
                        }

                        // The confirmed value is stored in User and saved so it survives the next
                        // start. No hint depends on it, so nothing else is refreshed.
                        User.smarttv_notification = notificationChecked;
                        User.saveUser(getContext());
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                };
                apiZvezdatv.putProfile("smarttv_notification=" + String.valueOf(notificationChecked)).subscribeOn(Schedulers.io()).subscribe(observer);
            });

            subscriptionManagement.setOnClickListener(view1 -> {
                // With an active premium a click opens the side panel, the same as DPAD_RIGHT.
                // Without one it starts the QR-code purchase.
                if (User.smarttv_active_premium) {
                    subscriptionManagement.setBackground(getResources().getDrawable(R.drawable.profile_active));
                    rightSide.setVisibility(View.VISIBLE);
                    subscriptionSwitchLayout.requestFocus();
                } else {
                    openQRCodeDialog();
                }
            });

            cardManagement.setOnClickListener(view1 -> {
                openPaymentDialog();
            });

            // The same privacy dialog is reachable from both layouts through their own policy
            // entries.
            loggedInPolicy.setOnClickListener(clickedView -> openPrivacyPolicyDialog());

            loggedInPolicy.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // DOWN is consumed on both key down and key up, so focus cannot leave the
                    // policy entry downwards.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return true;
                    }
                    return false;
                }
            });

            notificationSwitchLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // UP is consumed so focus cannot move above the notification toggle.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return true;
                    }
                    return false;
                }
            });

            // Sets the initial button wording and shows the unsubscribed side content only when
            // there is no active premium. refreshProfile repeats the same choice after a profile
            // reload.
            if (User.smarttv_active_premium) {
                subscriptionManagement.setText(getResources().getString(R.string.subscription_active));
                subscriptionButtonHint.setText(getResources().getString(R.string.management_hint));
                rightSideUnsubscribed.setVisibility(View.GONE);
            } else {
                subscriptionManagement.setText(getResources().getString(R.string.subscription_not_active));
                subscriptionButtonHint.setText(getResources().getString(R.string.purchase_hint));
                rightSideUnsubscribed.setVisibility(View.VISIBLE);
            }

            promocodeManagement.setOnClickListener(clickedView -> {
                openPromocodeDialog();
            });

            promocodeManagement.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // UP, DOWN and RIGHT are consumed, so the only D-pad way out of the promocode
                    // entry is LEFT.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Fills subscriptionHint. A network request is made only with an active premium;
            // otherwise a fixed text is set.
            updatePremiumStatus();

        } else {
            layoutLoggedIn.setVisibility(View.GONE);
            layoutLoggedOut.setVisibility(View.VISIBLE);

            register.setOnFocusChangeListener(simpleFocusChange);
            log_in.setOnFocusChangeListener(simpleFocusChange);
            loggedOutPolicy.setOnFocusChangeListener(simpleFocusChange);

            // The callback stored on the activity runs after authentication finishes. It requests
            // notifications and selects menu item 10.
            register.setOnClickListener(view1 -> {
                ((MainActivity) getActivity()).loginCallback = () -> {
                    User.requestNotifications(getActivity());
                    ((MainActivity) getActivity()).selectItem(10);
                };
                ((MainActivity) getActivity()).showAuthPopup("", true, false);
            });

            log_in.setOnClickListener(view1 -> {
                ((MainActivity) getActivity()).loginCallback = () -> {
                    if (getActivity() == null) {
                        return;
                    }
                    User.requestNotifications(getActivity());
                    ((MainActivity) getActivity()).selectItem(10);
                };
                ((MainActivity) getActivity()).showAuthPopup("", false, false);
            });

            loggedOutPolicy.setOnClickListener(view1 -> openPrivacyPolicyDialog());

            register.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // UP is consumed so focus cannot move above the register entry.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        return true;
                    }

                    return false;
                }
            });

            loggedOutPolicy.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // DOWN is consumed so focus cannot move below the signed-out policy entry.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return true;
                    }

                    return false;
                }
            });
        }

        try {
            // Flags 0 request the basic package info, which is enough for versionName and
            // versionCode.
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // For example, versionName 1.4 with versionCode 14 shows as v 1.4 (14).
            version.setText("v " + pInfo.versionName + " (" + String.valueOf(pInfo.versionCode) + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    private void openErrorDialog() {
        // Closes the waiting dialog shown while checkOrder polls, and any earlier dialog held in
        // errorDialog, so only one result dialog stays open.
        if (awaitDialog != null) {
            awaitDialog.cancel();
        }

        if (errorDialog != null) {
            errorDialog.cancel();
        }

        errorDialog = new Dialog(getContext());
        errorDialog.setContentView(R.layout.payment_result_dialog);

        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        TextView title = errorDialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.error_payment_title));

        TextView message = errorDialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.error_payment_message));

        TextView buttonText = errorDialog.findViewById(R.id.button);
        buttonText.setText(getResources().getString(R.string.alter_data));

        errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        // Closing only dismisses the dialog; no new order or poll is started.
        errorDialog.findViewById(R.id.button).setOnClickListener(v -> {
            errorDialog.cancel();
        });

        errorDialog.show();
    }

    private void openSuccessDialog() {
        // Unlike openErrorDialog, a previous successDialog is not cancelled here. refreshProfile
        // cancels successDialog once the profile request answers.
        if (awaitDialog != null) {
            awaitDialog.cancel();
        }

        successDialog = new Dialog(getContext());
        successDialog.setContentView(R.layout.payment_result_dialog);

        successDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        successDialog.getWindow().setDimAmount(0.9f);

        TextView title = successDialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.success_payment_title));

        TextView message = successDialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.success_payment_message));

        TextView buttonText = successDialog.findViewById(R.id.button);
        buttonText.setText(getResources().getString(R.string.continue_text));

        successDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        successDialog.findViewById(R.id.button).setOnClickListener(v -> {
            // Passes true so the premium flag is set even if the reloaded profile does not yet
            // report it.
            refreshProfile(true);
        });

        successDialog.show();
    }

    /**
     * Reloads the four profile flags into User and saves them, then redraws the subscription
     * controls. The isPremium argument forces the premium flag on, which the payment path uses and
     * the promocode path does not.
     */
    private void refreshProfile(boolean isPremium) {
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        // Uses runOnUiThread because this method can be reached from a callback running on another
        // thread.
        getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).showProgressBar());
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (getActivity() == null) {
                    return;
                }

                // The success dialog is closed only when the response arrives, so it stays visible
                // while the request runs.
                if (successDialog != null) {
                    successDialog.cancel();
                }

                JSONObject result = null;
                try {
                    result = jsonObject.getJSONObject("result");
                    User.smarttv_notification = result.getBoolean("smarttv_notification");
                    // The flag is ORed with isPremium. For example, isPremium true and a server
                    // value of false gives true, while isPremium false and a server value of false
                    // gives false.
                    User.smarttv_active_premium = isPremium || result.getBoolean("smarttv_active_premium");
                    User.smarttv_premium_prolongation = result.getBoolean("smarttv_premium_prolongation");
                    User.access_premium_button = result.getBoolean("access_premium_button");
                    User.saveUser(getContext());

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).hideProgressBar();
                            subscriptionSwitch.setChecked(User.smarttv_premium_prolongation);
                            // The hint is made visible here, and updatePremiumStatus then fills
                            // its text or starts a request for it.
                            subscriptionHint.setVisibility(View.VISIBLE);
                            updatePremiumStatus();

                            if (User.smarttv_active_premium) {
                                subscriptionManagement.setText(getResources().getString(R.string.subscription_active));
                                subscriptionButtonHint.setText(getResources().getString(R.string.management_hint));
                                rightSideUnsubscribed.setVisibility(View.GONE);
                            } else {
                                subscriptionManagement.setText(getResources().getString(R.string.subscription_not_active));
                                subscriptionButtonHint.setText(getResources().getString(R.string.purchase_hint));
                                rightSideUnsubscribed.setVisibility(View.VISIBLE);
                            }

                            // access_premium_button decides whether the premium entry and its hint
                            // are shown. onResume applies the same rule.
                            if (User.access_premium_button) {
                                subscriptionManagement.setVisibility(View.VISIBLE);
                                subscriptionButtonHint.setVisibility(View.VISIBLE);
                            } else {
                                subscriptionManagement.setVisibility(View.GONE);
                                subscriptionButtonHint.setVisibility(View.GONE);
                            }
                        }
                    });
                } catch (JSONException e) {
                    // A profile without one of the expected keys still hides the spinner, but User
                    // is left partly updated. Any flags read before the missing key are already
                    // set.
                    getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideProgressBar());
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // If the profile request fails, the stored premium flag becomes isPremium. On the
                // promocode path that is false, which clears a previously active flag, and the
                // texts keep the not-active wording.
                User.smarttv_active_premium = isPremium;
                User.saveUser(getContext());

                getActivity().runOnUiThread(() -> {
                    ((MainActivity) getActivity()).hideProgressBar();
                    if (isPremium) {
                        subscriptionManagement.setText(getResources().getString(R.string.subscription_active));
                        subscriptionButtonHint.setText(getResources().getString(R.string.management_hint));
                    }
                    subscriptionSwitch.setChecked(User.smarttv_premium_prolongation);
                    subscriptionHint.setVisibility(View.VISIBLE);

                    if (successDialog != null) {
                        successDialog.cancel();
                    }
                    updatePremiumStatus();
                });
            }
        };
        apiZvezdatv.getProfile().subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Shown by the JavaScript bridge after the card form reports success, and closed by
     * openSuccessDialog or openErrorDialog when checkOrder reaches a final state.
     */
    public void showAwaitDialog() {
        awaitDialog = new Dialog(getContext());
        awaitDialog.setContentView(R.layout.await_dialog);

        awaitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        awaitDialog.getWindow().setDimAmount(0.9f);

        awaitDialog.show();
    }

    private void openPaymentDialog() //Открыть форму оплаты
    {
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        ((MainActivity) getActivity()).showProgressBar();
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (getActivity() == null) {
                    return;
                }

                ((MainActivity) getActivity()).hideProgressBar();

                JSONObject result = null;
                try {
                    // The response must carry result.url_pay and result.order_uid. If either is
                    // missing, a JSONException skips the dialog and only the spinner was hidden.
                    result = jsonObject.getJSONObject("result");
                    String links = result.getString("url_pay");
                    // The order id is stored before the dialog opens, because the bridge starts
                    // checkOrder, which reads orderId.
                    orderId = jsonObject.getJSONObject("result").getString("order_uid");

                    // The card form uses a full-screen theme without a title bar, unlike the other
                    // dialogs, which are drawn with a transparent background and dimmed.
                    paymentDialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    paymentDialog.setContentView(R.layout.payment_dialog);

                    WebView buildZipView = paymentDialog.findViewById(R.id.paymentForm);

                    // The form page needs JavaScript, DOM storage and database support. It is also
                    // laid out at its wide viewport width, scaled to fit the screen.
                    buildZipView.getSettings().setJavaScriptEnabled(true);
                    buildZipView.getSettings().setDomStorageEnabled(true);
                    buildZipView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    buildZipView.getSettings().setDatabaseEnabled(true);
                    buildZipView.getSettings().setLoadWithOverviewMode(true);
                    buildZipView.getSettings().setUseWideViewPort(true);

                    buildZipView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            url.toLowerCase().contains("paysubmit");
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false lets the WebView itself load every navigation,
                            // including redirects, inside the dialog.
                            return false;
                        }
                    });

                    // Exposes JsObject to the page under the name totDevice. The page reports its
                    // outcome by calling postMessage on it.
                    buildZipView.addJavascriptInterface(new JsObject(), "totDevice");

                    buildZipView.loadUrl(links);

                    paymentDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) {
                    return;
                }

                ((MainActivity) getActivity()).hideProgressBar();

            }
        };
        apiZvezdatv.getPaymentForm().subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Builds the subscriptionHint text. Without an active premium it sets a fixed text; with one
     * it fetches the premium status and picks one of four templates from the renewal flag,
     * premium_type and the card name.
     */
    void updatePremiumStatus() {
        if (User.smarttv_active_premium) {
            ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).showProgressBar());
            DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // The check uses getContext because resources and the date formatter need it
                    // once the fragment is attached.
                    if (getContext() == null) {
                        return;
                    }

                    getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideProgressBar());
                    // With auto-renew on, the hint shows the next payment date and amount. Without
                    // it, the hint shows the end date.
                    if (User.smarttv_premium_prolongation) {
                        JSONObject result = null;
                        try {
                            result = jsonObject.getJSONObject("result");
                            String dateNextPayment = result.getString("date_next_payment");
                            // Locale.ENGLISH keeps digit parsing independent of the device locale.
                            // The time is read in the device's default time zone, and text that
                            // does not start with this pattern raises ParseException.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date date = simpleDateFormat.parse(dateNextPayment);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            // amount is formatted with String.valueOf, so 299 from the server is
                            // shown as 299.0.
                            double amount = result.getDouble("amount_next_payment");
                            String cardName = "";
                            if (result.has("card_name")) {
                                cardName = result.getString("card_name");
                            }

                            // This branch only reads User.premium_type. The value comes from an
                            // earlier save or from the non-renewing branch below, because this
                            // branch never writes it.
                            if (User.premium_type.toLowerCase().equals("promo")) {
                                subscriptionHint.setText(Html.fromHtml(getResources().getString(R.string.subscription_hint_promo,
                                        Garbage.calendarToDayMonth(calendar, getContext()))), TextView.BufferType.SPANNABLE);
                            } else {
                                // An empty cardName selects the template without a card, and a
                                // present one fills the third placeholder.
                                if (!cardName.isEmpty()) {
                                    subscriptionHint.setText(Html.fromHtml(getResources().getString(R.string.subscription_hint,
                                            String.valueOf(amount), Garbage.calendarToDayMonth(calendar, getContext()), cardName)),
                                            TextView.BufferType.SPANNABLE);
                                } else {
                                    subscriptionHint.setText(Html.fromHtml(getResources().getString(R.string.subscription_hint_nocard,
                                            String.valueOf(amount), Garbage.calendarToDayMonth(calendar, getContext()))),
                                            TextView.BufferType.SPANNABLE);
                                }
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }
                    } else { // подписка без автопродления: показываем дату окончания
                        JSONObject result = null;
                        try {
                            result = jsonObject.getJSONObject("result");
                            String dateEnd = result.getString("date_end");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            Date date = simpleDateFormat.parse(dateEnd);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(date);
                            String cardName = "";

                            // Both checks are needed because getString on a JSON null returns the
                            // text null, not an empty string.
                            if (result.has("card_name") && !result.isNull("card_name")) {
                                cardName = result.getString("card_name");
                            }
                            // сохраняем данные о типе подписки
                            User.premium_type = "";
                            if (result.has("premium_type") && !result.isNull("premium_type")) {
                                User.premium_type = result.getString("premium_type");
                            }
                            if (User.premium_type.toLowerCase().equals("promo")) {
                                subscriptionHint.setText(Html.fromHtml(getResources().getString(R.string.subscription_hint_promo,
                                        Garbage.calendarToDayMonth(calendar, getContext()))), TextView.BufferType.SPANNABLE);
                            } else {
                                // Here cardName may be empty, and it is passed to the template
                                // either way.
                                subscriptionHint.setText(Html.fromHtml(getResources().getString(R.string.subscription_hint_no_renew,
                                        Garbage.calendarToDayMonth(calendar, getContext()), cardName)),
                                        TextView.BufferType.SPANNABLE);
                            }
                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onError(Throwable e) {
                    // A failed status request only hides the spinner, so the hint keeps its
                    // previous text.
                    getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideProgressBar());

                }
            };
            apiZvezdatv.getPremiumStatus().subscribeOn(Schedulers.io()).subscribe(observer);
        } else {
            subscriptionHint.setText(getResources().getString(R.string.no_subscription_hint));
        }
    }

    /**
     * Bridge object the payment page calls through the totDevice name. Only the message argument
     * is inspected.
     */
    class JsObject {
        @JavascriptInterface
        public boolean postMessage(String message, String data) {
            // The checks use substrings and are independent of each other, so a message containing
            // both words runs both branches and ends with the error dialog open.
            if (message.contains("success")) {
                paymentDialog.cancel();
                showAwaitDialog();
                // The first status check runs 2000 ms later, and checkOrder keeps rescheduling
                // itself until a final state.
                mHandler.postDelayed(checkOrder, 2000);
            }
            if (message.contains("error")) {
                paymentDialog.cancel();
                openErrorDialog();
            }

            // Returns true for every message, whatever it contains.
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is requested 50 ms later through mHandler, after onResume returns, and lands on
        // logout or register depending on the sign-in state.
        mHandler.postDelayed(() -> {
            if (User.logged_in) {
                logout.requestFocus();
            } else {
                register.requestFocus();
            }
        }, 50);

        // The visibility is re-applied on every resume, so a change to User.access_premium_button
        // while the screen was away takes effect here.
        if (User.access_premium_button) {
            subscriptionManagement.setVisibility(View.VISIBLE);
            subscriptionButtonHint.setVisibility(View.VISIBLE);
        } else {
            subscriptionManagement.setVisibility(View.GONE);
            subscriptionButtonHint.setVisibility(View.GONE);
        }
    }


    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; attaching to any other
        // context throws at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is cleared when the fragment detaches from its host.
        mListener = null;
    }

    /**
     * Shows the privacy policy link as a QR code, reusing the generic QR dialog layout. A dialog
     * that is still showing is cancelled first so only one copy is open.
     */
    private void openPrivacyPolicyDialog() {
        if (privacyPolicyDialog != null && privacyPolicyDialog.isShowing()) {
            privacyPolicyDialog.cancel();
        }

        privacyPolicyDialog = new Dialog(getActivity());
        privacyPolicyDialog.setContentView(R.layout.dialog_qr_code);

        privacyPolicyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        privacyPolicyDialog.getWindow().setDimAmount(0.9f);

        final ImageView mQRCode = privacyPolicyDialog.findViewById(R.id.qrcode);
        try {
            // The QR side is the ImageView's layout width in pixels. A negative width, as from
            // match_parent or wrap_content, makes ZXing throw IllegalArgumentException, so
            // encodeAsBitmap returns null and the image is left empty.
            final Bitmap qr = encodeAsBitmap(getResources().getString(R.string.privacy_policy_link), mQRCode.getLayoutParams().width);

            mQRCode.setImageBitmap(qr);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        privacyPolicyDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        privacyPolicyDialog.findViewById(R.id.button).setOnClickListener(v -> privacyPolicyDialog.cancel());

        privacyPolicyDialog.show();
    }

    private void openQRCodeDialog() //Открыть форму оплаты по QR-коду
    {
        // Requests a payment URL and order id, then shows the URL as a QR code and starts polling
        // the order, so payment made on another device is detected.
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        ((MainActivity) getActivity()).showProgressBar();
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).hideProgressBar();

                JSONObject result = null;
                try {
                    result = jsonObject.getJSONObject("result");
                    String links = result.getString("url_pay");
                    // The order id must be set before checkOrder is posted below, since the poll
                    // reads it.
                    orderId = jsonObject.getJSONObject("result").getString("order_uid");

                    qrcodeDialog = new Dialog(getContext());
                    qrcodeDialog.setContentView(R.layout.qrcode_dialog);

                    qrcodeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    qrcodeDialog.getWindow().setDimAmount(0.9f);

                    qrcodeDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
                        if (focus) {
                            view.setBackground(getResources().getDrawable(R.drawable.button_focus));
                        } else {
                            view.setBackground(getResources().getDrawable(R.drawable.button_normal));
                        }
                    });

                    // Switching to the card form stops the QR order's polling first. The card form
                    // then creates a new order, and polling resumes only when the page reports
                    // success.
                    qrcodeDialog.findViewById(R.id.button).setOnClickListener(v -> {
                        mHandler.removeCallbacks(checkOrder);
                        openPaymentDialog();
                    });

                    qrcodeDialog.findViewById(R.id.button).setOnKeyListener((view, keyCode, event) -> {
                        // BACK on the button closes the QR dialog and removes any pending status
                        // check, ending the polling chain.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            qrcodeDialog.cancel();
                            mHandler.removeCallbacks(checkOrder);
                            return true;
                        }

                        return false;
                    });

                    final ImageView mQRCode = qrcodeDialog.findViewById(R.id.qrcode);
                    try {
                        final Bitmap qr = encodeAsBitmap(links, mQRCode.getLayoutParams().width);

                        mQRCode.setImageBitmap(qr);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }

                    qrcodeDialog.show();
                    // Focus goes to the button so the remote can reach it, and the first status
                    // check is scheduled 2000 ms after the dialog appears.
                    qrcodeDialog.findViewById(R.id.button).requestFocus();
                    mHandler.postDelayed(checkOrder, 2000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without url_pay or order_uid is treated like a failed request,
                    // and no polling is started.
                    errorQRCode();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (getActivity() == null) {
                    return;
                }
                ((MainActivity) getActivity()).hideProgressBar();
                errorQRCode();
            }
        };
        apiZvezdatv.getPaymentQRCode().subscribeOn(Schedulers.io()).subscribe(observer);
    }

    private void openPromocodeDialog() {
        if (promocodeDialog != null) {
            promocodeDialog.cancel();
        }

        promocodeDialog = new Dialog(getContext());
        promocodeDialog.setContentView(R.layout.promocode_dialog);

        promocodeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        promocodeDialog.getWindow().setDimAmount(0.9f);

        promocodeDialog.findViewById(R.id.activate_button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        // The input text is read before the dialog is cancelled. It is sent as typed, including
        // when it is empty.
        promocodeDialog.findViewById(R.id.activate_button).setOnClickListener(clickedView -> {
            EditText promocodeEdit = promocodeDialog.findViewById(R.id.promocode_input);
            String promocode = promocodeEdit.getText().toString();
            activatePromocode(promocode);
            promocodeDialog.cancel();
        });

        promocodeDialog.show();
        promocodeDialog.findViewById(R.id.promocode_input).requestFocus();
    }

    private void activatePromocode(String promocode) {
        // Sends the code and shows a success or retry dialog depending on result.status. A failed
        // request only hides the spinner and shows no message.
        ApiZvezdatv apiZvezdatv = ApiZvezdatv.getInstance(getContext());
        getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).showProgressBar());
        DisposableSingleObserver<JSONObject> observer = new DisposableSingleObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideProgressBar());

                JSONObject result = null;
                try {
                    result = jsonObject.getJSONObject("result");
                    String status = result.getString("status");

                    // The status is compared in upper case, so accepted and Accepted count the
                    // same as ACCEPTED.
                    if (status.toUpperCase().equals("ACCEPTED")) {
                        successPromocode();
                    } else {
                        errorPromocode();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).hideProgressBar());
            }
        };
        apiZvezdatv.getPromocode(promocode).subscribeOn(Schedulers.io()).subscribe(observer);
    }

    /**
     * Reuses errorDialog with the payment result layout. The message line is blank and the button
     * reads retry.
     */
    private void errorPromocode() {
        if (errorDialog != null) {
            errorDialog.cancel();
        }

        errorDialog = new Dialog(getContext());
        errorDialog.setContentView(R.layout.payment_result_dialog);

        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        TextView title = errorDialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.promocode_error_message));

        TextView message = errorDialog.findViewById(R.id.message);
        message.setText("");

        TextView buttonText = errorDialog.findViewById(R.id.button);
        buttonText.setText(getResources().getString(R.string.retry_again));

        errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        errorDialog.findViewById(R.id.button).setOnClickListener(v -> {
            errorDialog.cancel();
            // Retry opens a new promocode dialog, so the input starts empty.
            openPromocodeDialog();
        });

        errorDialog.show();
    }

    /**
     * Despite the field name, this shows the promocode success message, reusing errorDialog and
     * cancelling whatever it held.
     */
    private void successPromocode() {
        if (errorDialog != null) {
            errorDialog.cancel();
        }

        errorDialog = new Dialog(getContext());
        errorDialog.setContentView(R.layout.payment_result_dialog);

        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        TextView title = errorDialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.promocode_success_message));

        TextView message = errorDialog.findViewById(R.id.message);
        message.setText("");

        TextView buttonText = errorDialog.findViewById(R.id.button);
        buttonText.setText(getResources().getString(R.string.continue_text));

        errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        errorDialog.findViewById(R.id.button).setOnClickListener(v -> {
            errorDialog.cancel();
            // Passes false so the premium flag comes only from the reloaded profile, since nothing
            // confirms the code granted a premium.
            refreshProfile(false);
        });

        errorDialog.show();
    }

    /**
     * Shown when the QR payment request fails or its response lacks url_pay or order_uid. It only
     * offers to close.
     */
    private void errorQRCode() {
        if (errorDialog != null) {
            errorDialog.cancel();
        }

        errorDialog = new Dialog(getContext());
        errorDialog.setContentView(R.layout.payment_result_dialog);

        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.getWindow().setDimAmount(0.9f);

        TextView title = errorDialog.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.error));

        TextView message = errorDialog.findViewById(R.id.message);
        message.setText(getResources().getString(R.string.subscribe_generic_fail));

        TextView buttonText = errorDialog.findViewById(R.id.button);
        buttonText.setText(getResources().getString(R.string.close));

        errorDialog.findViewById(R.id.button).setOnFocusChangeListener((view, focus) -> {
            if (focus) {
                view.setBackground(getResources().getDrawable(R.drawable.button_focus));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.button_normal));
            }
        });

        errorDialog.findViewById(R.id.button).setOnClickListener(v -> {
            errorDialog.cancel();
        });

        errorDialog.show();
    }

    /**
     * Encode a string to a qr image
     */
    Bitmap encodeAsBitmap(String str, int size) throws WriterException {
        BitMatrix result;
        try {
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // The quiet zone around the code is set to 2 modules.
            hintMap.put(EncodeHintType.MARGIN, 2);
            // ZXing scales the code to at least the requested size, and the output can be larger
            // when the code needs more modules than size allows.
            result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, size, size, hintMap);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The actual matrix dimensions are used, not size, so the pixel array matches the returned
        // matrix.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row. For example, with w = 300 the module at x = 5, y = 2
            // lands at index 2 * 300 + 5 = 605.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Set modules become opaque black and the rest opaque white, in ARGB order.
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // ARGB_8888 matches the packed int colours written above. setPixels copies the whole w by
        // h array with a stride of w.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

}
