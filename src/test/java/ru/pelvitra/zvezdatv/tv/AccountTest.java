/*
 * Drives the TV app's account features from tv.MainActivity on a landscape television
 * configuration. Each test registers new addresses with the local test server and reads the issued
 * password back through passwordFor. Static state in User, Garbage and ZvezdaApplication is reset
 * before and after every test, so no test sees another's login, reminders or broadcasts. Helpers
 * build the activity on a given page, move the main looper's clock on in 50 ms steps while
 * waiting, and walk the auth dialog's e-mail and password steps. Tests then check dialogs, the
 * fragment in fragment_container and User's fields.
 */
package ru.pelvitra.zvezdatv.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelvitra.zvezdatv.Backend;
import ru.pelvitra.zvezdatv.R;
import ru.pelvitra.zvezdatv.ZvezdaApplication;
import ru.pelvitra.zvezdatv.common.ApiZvezdatv;
import ru.pelvitra.zvezdatv.common.Data.Broadcast;
import ru.pelvitra.zvezdatv.common.Data.Garbage;
import ru.pelvitra.zvezdatv.common.Data.User;
import ru.pelvitra.zvezdatv.tv.Fragments.BroadcastsFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.HistoryFragment;
import ru.pelvitra.zvezdatv.tv.Fragments.MainFragment;
import stubs.server.StubServer;

/** The TV account jobs, each from tv.MainActivity against the stand-in server (no mail goes out: it tells the password). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class AccountTest {
    /**
     * Kept so that tests can ask the server for the password it issued to an address.
     */
    private static StubServer server;

    @BeforeClass
    public static void server() {
        server = Backend.start();
    }

    /**
     * Runs before and after each test because the saved user, the premium flags, the cached
     * broadcasts and the current activity are static and would otherwise carry over between tests
     * in the same JVM.
     */
    @Before
    @After
    public void loggedOut() {
        User.clearAndSave(RuntimeEnvironment.getApplication());
        User.smarttv_active_premium = false;
        User.access_premium_button = false;
        Garbage.futureBroadcasts = null;
        Garbage.tmp_broadcast = null;
        ZvezdaApplication.current_activity = null;
    }

    static MainActivity tv(int page) {
        return app(page).get();
    }

    /**
     * Starts MainActivity with the "page" extra choosing its first screen, focuses the side menu's
     * profile entry, and gives the looper 300 ms to settle. It returns the controller so that
     * callers can pause and resume.
     */
    static ActivityController<MainActivity> app(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", page);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // the viewer got here through the side menu
        app.get().findViewById(R.id.profileFocusable).requestFocus();
        Backend.idleUntil(() -> false, 300);
        return app;
    }

    /** Runs the main looper, its clock going on 50 ms a round (the screens post delayed work), until done. */
    static boolean until(BooleanSupplier done) {
        // Inside Backend.idleUntil this both moves the paused clock on by 50 ms and runs the work
        // that falls due, so delayed posts fire; the overall limit is still ten seconds of wall
        // time.
        return Backend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, 10000);
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The next dialog to open after this one (an error or result dialog). */
    static Dialog next(Dialog current) {
        // Waits for a showing dialog that differs from the current one, because right after a
        // click the latest dialog can still be the old one.
        assertTrue(until(() -> latest() != current && latest().isShowing()));
        return latest();
    }

    /** Types the e-mail into the auth dialog, sends it and waits for the password step. */
    static void emailStep(Dialog auth, String email) {
        ((EditText) auth.findViewById(R.id.email_input)).setText(email);
        auth.findViewById(R.id.email_button).performClick();
        // The password step counts as reached once the password input layout is shown; the dialog
        // then repeats the address in password_email.
        assertTrue(until(() -> auth.findViewById(R.id.passwordInputLayout).isShown()));
        assertEquals(email, text(auth, R.id.password_email));
    }

    static void passwordStep(Dialog auth, String password) {
        ((EditText) auth.findViewById(R.id.password_input)).setText(password);
        auth.findViewById(R.id.action_button).performClick();
    }

    /** Gives the open registration dialog a new address, then the password the stand-in issued for it. */
    static String signUp(Dialog auth) {
        // nanoTime makes each address new, so a registration never meets an address left by an
        // earlier test.
        String email = "viewer" + System.nanoTime() + "@example.ru";
        emailStep(auth, email);
        passwordStep(auth, server.passwordFor(email));
        return email;
    }

    static void register(MainActivity tv) {
        // With true as the second argument the dialog opens for registration; the first test's
        // call with false gets the login title instead.
        tv.showAuthPopup("", true, false);
        Dialog auth = latest();
        signUp(auth);
        // Registration is done once the user is logged in and the dialog has closed.
        assertTrue(until(() -> User.logged_in && !auth.isShowing()));
    }

    @Test
    public void registrationLoginRetryErrorsAndLogout() {
        MainActivity tv = tv(1);
        String email = "viewer" + System.nanoTime() + "@example.ru";
        tv.showAuthPopup("", true, false);
        Dialog auth = latest();
        assertEquals(tv.getString(R.string.registration), text(auth, R.id.login_title));
        emailStep(auth, email);
        assertEquals(tv.getString(R.string.reg_password_sent), text(auth, R.id.password_message));

        // a wrong password: the server's message, still logged out
        passwordStep(auth, "000000");
        // The refusal opens an error dialog over the auth dialog, which stays open, so a second
        // attempt can follow.
        Dialog wrong = next(auth);
        assertEquals("Неверный e-mail или пароль.", text(wrong, R.id.title));
        wrong.findViewById(R.id.button).performClick();
        assertFalse(User.logged_in);
        passwordStep(auth, server.passwordFor(email));
        assertTrue(until(() -> User.logged_in && !auth.isShowing()));
        // The side menu shows the address's local part, the text before the @, as the profile
        // name.
        assertEquals(email.split("@")[0], ((TextView) tv.findViewById(R.id.profileName)).getText().toString());

        tv.showLogoutPopup();
        tv.findViewById(R.id.logout_button).performClick();
        // Logout clears the login asynchronously, so the test waits; the profile name is blank
        // afterwards.
        assertTrue(until(() -> !User.logged_in));
        assertEquals("", ((TextView) tv.findViewById(R.id.profileName)).getText().toString());

        // registering the address again: "already registered", Continue opens the login dialog for it
        tv.showAuthPopup("", true, false);
        Dialog again = latest();
        ((EditText) again.findViewById(R.id.email_input)).setText(email);
        again.findViewById(R.id.email_button).performClick();
        Dialog registered = next(again);
        assertEquals(tv.getString(R.string.user_registered), text(registered, R.id.title));
        // Continue on the "already registered" dialog opens the dialog in login mode with the
        // address filled in.
        registered.findViewById(R.id.button).performClick();
        Dialog login = latest();
        assertEquals(tv.getString(R.string.authorization), text(login, R.id.login_title));
        assertEquals(email, ((EditText) login.findViewById(R.id.email_input)).getText().toString());
        emailStep(login, email);

        // after a minute the retry button asks for a new password
        View retry = login.findViewById(R.id.retry_button);
        // The retry button starts hidden; idleFor moves the looper's clock 61 seconds on, past the
        // delayed post that shows it.
        assertFalse(retry.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(retry.isShown());
        // The first issued password is kept, so the wait below can tell when the retry has made
        // the server issue a different one.
        String first = server.passwordFor(email);
        retry.performClick();
        assertTrue(until(() -> !first.equals(server.passwordFor(email))));
        passwordStep(login, server.passwordFor(email));
        assertTrue(until(() -> User.logged_in && !login.isShowing()));

        // logging in with an address nobody registered: "not registered", Continue opens registration
        User.clearAndSave(tv);
        // clearAndSave logged the user out locally, without the logout dialog; the false flag
        // opens this dialog for login.
        tv.showAuthPopup("", false, false);
        Dialog unknown = latest();
        ((EditText) unknown.findViewById(R.id.email_input)).setText("nobody" + System.nanoTime() + "@example.ru");
        unknown.findViewById(R.id.email_button).performClick();
        Dialog notFound = next(unknown);
        assertEquals(tv.getString(R.string.user_not_registered), text(notFound, R.id.title));
        // Continue on "not registered" reopens the dialog for registration.
        notFound.findViewById(R.id.button).performClick();
        assertEquals(tv.getString(R.string.registration), text(latest(), R.id.login_title));
    }

    @Test
    public void historyAsksToLogInAndThenShowsWhatWasWatched() {
        MainActivity tv = tv(1);
        // Side-menu item 9 is History; while logged out, it shows a prompt with an auth button
        // instead of the list.
        tv.selectItem(9);
        latest().findViewById(R.id.auth_button).performClick();
        Dialog auth = latest();
        assertEquals(tv.getString(R.string.enter_or_register), text(auth, R.id.login_title));
        signUp(auth);
        // After signing up from that prompt the app opens History, which is empty for a new user,
        // so no_history is shown.
        assertTrue(until(() -> page(tv) instanceof HistoryFragment
                && page(tv).getView().findViewById(R.id.no_history).isShown()));

        boolean[] posted = {false};
        // Marks one episode watched; the callback gets both reply and error, and only a null error
        // counts as posted.
        ApiZvezdatv.getInstance(tv).postHistory("e-201412231323-1cpc.htm-vypusk-2", 60, 1500)
                .subscribe((reply, error) -> posted[0] = error == null);
        assertTrue(until(() -> posted[0]));
        tv.selectItem(9);
        // Selecting History again rebuilds the page, and its row must now hold exactly the one
        // watched item.
        assertTrue(until(() -> page(tv).getView() != null
                && ((RecyclerView) page(tv).getView().findViewById(R.id.horizontalScroll)).getChildCount() == 1));
        // the card is filled once the row's first item has been bound
        TextView title = page(tv).getView().findViewById(R.id.archiveTitle);
        assertTrue(until(() -> title.getText().length() > 0));
        assertEquals("Крылья над степью", title.getText().toString());

        // on the main page, a History card focused after a film card shows no genre line of the film
        tv.selectItem(1);
        assertTrue(until(() -> page(tv) instanceof MainFragment && page(tv).getView() != null));
        View main = page(tv).getView();
        // Focuses the first card of the films list and then the first card of the history list, to
        // check that the genre line does not keep the film's value.
        TvApp.focus(TvApp.list(main, R.id.filmsList, 1), 0);
        TvApp.focus(TvApp.list(main, R.id.historyList, 1), 0);
        assertEquals("", ((TextView) main.findViewById(R.id.archiveMovieGenre)).getText().toString());

        // a later login, asked for from this page, does not open History again
        register(tv);
        // A false result means History never became the page during 1.5 seconds of advancing the
        // clock.
        assertFalse(Backend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return page(tv) instanceof HistoryFragment;
        }, 1500));
    }

    @Test
    public void historyAsksForTheNextPageAgainAfterARequestFailedAndFromPageTwoAfterAResume() {
        ActivityController<MainActivity> app = app(1);
        MainActivity tv = app.get();
        register(tv);
        ApiZvezdatv api = ApiZvezdatv.getInstance(tv);
        JSONObject[] news = new JSONObject[1];
        // The first 22 news items become the watch history: two more than the first page of 20, so
        // History has a second page.
        api.getNews(22, 1).subscribe(reply -> news[0] = reply, error -> { });
        assertTrue(until(() -> news[0] != null));
        JSONArray watched = news[0].optJSONArray("result");
        int[] posted = {0};
        for (int i = 0; i < watched.length(); i++)
            api.postHistory(watched.optJSONObject(i).optString("uid"), 60, 1500).subscribe((reply, error) -> posted[0]++);
        // Each callback counts a reply or an error, so the wait ends once all 22 calls have
        // answered.
        assertTrue(until(() -> posted[0] == 22));
        tv.selectItem(9);
        assertTrue(until(() -> page(tv) instanceof HistoryFragment && page(tv).getView() != null));
        RecyclerView row = page(tv).getView().findViewById(R.id.horizontalScroll);
        assertTrue(until(() -> row.getAdapter().getItemCount() == 20));

        // the next page is asked for while the network is down, then again once it is back
        api.setHost("http://127.0.0.1:9/api/smart-tv/v2");
        // Port 9 on the loopback host makes the next-page request fail. The finally block restores
        // the host from the property set by Backend.start, even if focusing throws.
        try {
            // Focusing the card at index 18 of the 20 loaded cards is what requests the next page.
            TvApp.focus(row, 18);
            Backend.idleUntil(() -> false, 1000);
        } finally {
            api.setHost(System.getProperty("zvezdatv.api.host"));
        }
        // Moving focus away and back to 18 must request the page again now that the host works,
        // giving 22.
        TvApp.focus(row, 17);
        TvApp.focus(row, 18);
        assertTrue(until(() -> row.getAdapter().getItemCount() == 22));

        // back from the player, the page shows page 1 again, and the next page is page 2
        app.pause().resume();
        // The wait for 20 shows the row was reset after the resume rather than left at 22.
        assertTrue(until(() -> row.getAdapter().getItemCount() == 20));
        TvApp.focus(row, 17);
        TvApp.focus(row, 18);
        assertTrue(until(() -> row.getAdapter().getItemCount() == 22));
    }

    /**
     * The screen's content is the fragment currently in fragment_container, which changes with
     * each side-menu selection.
     */
    static Fragment page(MainActivity tv) {
        return tv.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The first card of a row once its items are laid out. */
    static View card(RecyclerView row) {
        assertTrue(until(() -> row.getChildCount() > 0));
        return row.getChildAt(0).findViewById(R.id.container);
    }

    /** Clicks a reminder card and waits for the reminders the app holds to reach this count. */
    static void toggle(View card, int reminders) {
        // Each click turns the reminder on or off, and the size of User.contentNotifications is
        // the visible result.
        card.performClick();
        assertTrue(until(() -> User.contentNotifications.size() == reminders));
    }

    @Test
    public void remindersOnFutureProgrammesAndBroadcastsAfterLoggingIn() {
        // Page 3 is the programme guide. The wait needs more than one child in epgContainer
        // because the card is taken from child 1.
        MainActivity tv = tv(3);
        assertTrue(until(() -> page(tv).getView() != null
                && ((ViewGroup) page(tv).getView().findViewById(R.id.epgContainer)).getChildCount() > 1));
        // tomorrow's first programme; logged out, the app first asks to log in, then sets the reminder
        View programme = card(((ViewGroup) page(tv).getView().findViewById(R.id.epgContainer)).getChildAt(1)
                .findViewById(R.id.epgRecycler));
        programme.performClick();
        // While logged out, the click opens a prompt whose auth button leads to sign-up; once
        // logged in, the reminder is set with no second click.
        latest().findViewById(R.id.auth_button).performClick();
        signUp(latest());
        assertTrue(until(() -> User.logged_in && User.contentNotifications.size() == 1));
        // Guide reminders carry type program_guide, while broadcast reminders further down carry
        // live_stream.
        assertEquals("program_guide", User.contentNotifications.get(0).type);
        // A second click removes the reminder again, back to zero.
        toggle(programme, 0);

        // the main page's broadcasts row starts with the furthest announced one
        tv.selectItem(1);
        assertTrue(until(() -> page(tv) instanceof MainFragment && page(tv).getView() != null));
        View broadcast = card(page(tv).getView().findViewById(R.id.broadcatsList));
        // a focused announced broadcast shows its reminder bell, on the main page as on the broadcasts page
        broadcast.requestFocus();
        // playIcon is checked only after requestFocus, because the bell shows on focus.
        assertEquals(View.VISIBLE, broadcast.findViewById(R.id.playIcon).getVisibility());
        toggle(broadcast, 1);
        assertEquals("live_stream", User.contentNotifications.get(0).type);
        toggle(broadcast, 0);

        // Item 5 is the broadcasts page, whose announced list must behave like the main page's
        // row.
        tv.selectItem(5);
        assertTrue(until(() -> page(tv) instanceof BroadcastsFragment && page(tv).getView() != null));
        View announced = card(page(tv).getView().findViewById(R.id.anonsBroadcastsList));
        announced.requestFocus();
        assertEquals(View.VISIBLE, announced.findViewById(R.id.playIcon).getVisibility());
        toggle(announced, 1);
        toggle(announced, 0);
    }

    @Test
    public void aBroadcastWithAReminderOffersItselfWhenItBeginsAndWatchOpensIt() {
        MainActivity tv = tv(1);
        register(tv);
        // the refresh posted at the app's start runs every five minutes and fetches the announced broadcasts
        Garbage.futureBroadcasts = null;
        // The list is cleared first, so the wait can only pass on a fresh fetch made by the
        // refresh that runs when the clock moves five minutes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(until(() -> Garbage.futureBroadcasts != null && !Garbage.futureBroadcasts.isEmpty()));
        Broadcast soonest = Garbage.futureBroadcasts.get(0);
        boolean[] set = {false};
        // A reminder is set on the server for the first fetched broadcast, then
        // requestNotifications reloads the user's reminders until checkSubscription finds it.
        ApiZvezdatv.getInstance(tv).postNotificationBroadcast(soonest.uid).subscribe((reply, error) -> set[0] = error == null);
        assertTrue(until(() -> set[0]));
        User.requestNotifications(tv);
        assertTrue(until(() -> User.checkSubscription(soonest.uid)));
        assertFalse(tv.findViewById(R.id.broadcast_message).isShown());

        // the stand-in announces nothing sooner than hours ahead: this one begins now, and the next refresh offers it
        soonest.broadcastStartTimestamp = new Date().getTime() - 1000;
        // The cached broadcast's start was moved one second into the past, so the next five-minute
        // refresh shows the offer carrying its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(tv.findViewById(R.id.broadcast_message).isShown());
        assertTrue(((TextView) tv.findViewById(R.id.broadcastMessage)).getText().toString().contains(soonest.title));

        // Watch hides the offer and starts ArchivePlayerActivity with the broadcast's URL and uid
        // as extras.
        tv.findViewById(R.id.watchBCButton).performClick();
        assertFalse(tv.findViewById(R.id.broadcast_message).isShown());
        Intent player = shadowOf(tv).getNextStartedActivity();
        assertEquals(ArchivePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(soonest.broadcast_url, player.getStringExtra("item_video"));
        assertEquals(soonest.uid, player.getStringExtra("item_uid"));
    }

    /**
     * Waits for a showing dialog that contains this view, so a dialog of another kind that opened
     * first is not taken.
     */
    static Dialog showing(int viewId) {
        assertTrue(until(() -> latest() != null && latest().isShowing() && latest().findViewById(viewId) != null));
        return latest();
    }

    @Test
    public void profileRegistersAndLogsInAndOffersNotificationsSubscriptionPromoCodeLogoutAndPolicy() throws Exception {
        // Page 10 is the profile; while logged out it shows layoutLoggedOut with the policy and
        // register links.
        MainActivity tv = tv(10);
        View out = page(tv).getView();
        assertTrue(out.findViewById(R.id.layoutLoggedOut).isShown());
        out.findViewById(R.id.logged_out_policy).performClick();
        // The policy dialog's QR code is checked by its image having a drawable.
        Dialog policy = showing(R.id.qrcode);
        assertNotNull(((ImageView) policy.findViewById(R.id.qrcode)).getDrawable());
        policy.findViewById(R.id.button).performClick();

        out.findViewById(R.id.register).performClick();
        String email = signUp(latest());
        // The profile page is rebuilt after login, so the test waits for a new view before reading
        // layoutLoggedIn and the shown address.
        assertTrue(until(() -> User.logged_in && page(tv).getView() != out && page(tv).getView() != null));
        View in = page(tv).getView();
        assertTrue(in.findViewById(R.id.layoutLoggedIn).isShown());
        assertEquals(email, ((TextView) in.findViewById(R.id.email)).getText().toString());

        // the notification switch is saved with the profile
        boolean notify = User.smarttv_notification;
        // The flag is compared with its value before the click, so the check holds whichever way
        // it started.
        in.findViewById(R.id.notificationSwitchLayout).performClick();
        assertTrue(until(() -> User.smarttv_notification != notify));
        assertEquals(!notify, ((SwitchCompat) in.findViewById(R.id.notificationSwitch)).isChecked());

        // subscription by QR code: the order stays unpaid, polling ends and the code goes away, no success
        in.findViewById(R.id.subscriptionManagement).performClick();
        Dialog qr = showing(R.id.qrcode);
        assertNotNull(((ImageView) qr.findViewById(R.id.qrcode)).getDrawable());
        // latest() still being the QR dialog after it closes shows that no success dialog
        // followed.
        assertTrue(until(() -> !qr.isShowing()));
        assertEquals(qr, latest());

        // its button opens the card form; the stand-in's page reports the payment failed
        in.findViewById(R.id.subscriptionManagement).performClick();
        // The second click opens a dialog whose button offers card payment instead.
        assertTrue(until(() -> latest() != qr && latest().isShowing()));
        assertEquals("Оплатить картой", text(latest(), R.id.button));
        latest().findViewById(R.id.button).performClick();
        WebView form = showing(R.id.paymentForm).findViewById(R.id.paymentForm);
        assertTrue(shadowOf(form).getLastLoadedUrl().contains("/account/pay-form/"));
        // The form talks to the app through the totDevice JavaScript interface. Calling its
        // postMessage by reflection with "error" acts as the page reporting a failed payment.
        Object page = shadowOf(form).getJavascriptInterface("totDevice");
        Method postMessage = page.getClass().getMethod("postMessage", String.class, String.class);
        // setAccessible lets the reflective call go through even when the interface class is not
        // public.
        postMessage.setAccessible(true);
        postMessage.invoke(page, "error", "");
        assertEquals(tv.getString(R.string.error_payment_title), text(latest(), R.id.title));
        latest().findViewById(R.id.button).performClick();

        // a promo code: refused
        in.findViewById(R.id.promocodeManagement).performClick();
        Dialog promo = showing(R.id.promocode_input);
        ((EditText) promo.findViewById(R.id.promocode_input)).setText("ZVEZDA");
        // A refused code opens an error dialog over the promo dialog.
        promo.findViewById(R.id.activate_button).performClick();
        assertEquals(tv.getString(R.string.promocode_error_message), text(next(promo), R.id.title));

        in.findViewById(R.id.logged_in_policy).performClick();
        assertNotNull(((ImageView) showing(R.id.qrcode).findViewById(R.id.qrcode)).getDrawable());
        latest().findViewById(R.id.button).performClick();

        // logout from the profile, then log in from it again
        in.findViewById(R.id.logout).performClick();
        // The profile's logout link opens a confirmation whose logout_button is found in the
        // activity; confirming it returns to the main page.
        tv.findViewById(R.id.logout_button).performClick();
        assertTrue(until(() -> !User.logged_in && page(tv) instanceof MainFragment));
        tv.selectItem(10);
        assertTrue(until(() -> page(tv).getView() != null));
        page(tv).getView().findViewById(R.id.log_in).performClick();
        Dialog login = latest();
        assertEquals(tv.getString(R.string.authorization), text(login, R.id.login_title));
        emailStep(login, email);
        passwordStep(login, server.passwordFor(email));
        assertTrue(until(() -> User.logged_in && page(tv).getView() != null
                && page(tv).getView().findViewById(R.id.layoutLoggedIn).isShown()));
    }

    @Test
    public void aSubscriberGoesBackFromTheAutoRenewSwitchToTheSubscriptionButton() {
        MainActivity tv = tv(1);
        register(tv);
        // Waits until the progress indicator is hidden, so login's loading has finished before the
        // premium flags are set by hand.
        assertTrue(until(() -> !tv.progressVisible()));
        // the stand-in never sells a subscription: this viewer has one
        User.smarttv_active_premium = true;
        User.access_premium_button = true;
        tv.selectItem(10);
        assertTrue(until(() -> page(tv).getView() != null));
        View subscription = page(tv).getView().findViewById(R.id.subscriptionManagement);
        View autoRenew = page(tv).getView().findViewById(R.id.subscriptionSwitchLayout);
        // For a subscriber, the subscription button moves focus to the auto-renew switch; the
        // width check waits until that layout has been measured.
        subscription.performClick();
        assertTrue(until(() -> autoRenew.isFocused() && autoRenew.getWidth() > 0));
        // D-pad left from the switch must return focus to the subscription button.
        autoRenew.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(subscription.isFocused());
    }
}
