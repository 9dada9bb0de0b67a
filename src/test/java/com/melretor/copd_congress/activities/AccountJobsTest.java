/*
 * Drives the account screens (registration, login, forgot password and the profile form in
 * settings) through Robolectric, against a server that is started before each test. The tests
 * click the same views a user would, then read the dialogs, toasts and started intents that
 * result. Screens are reached by clicking a toolbar menu item and then opening the intent that the
 * shadow recorded. Most tests first call register with a fresh e-mail, then logIn, then profile,
 * in that order: the profile needs a login, and the login needs a registered account. Login state
 * and the web API token are kept in AppConfig, which the tests read and change directly between
 * steps.
 */
package com.melretor.copd_congress.activities;

import static com.melretor.copd_congress.AppTestSupport.latestDialog;
import static com.melretor.copd_congress.AppTestSupport.open;
import static com.melretor.copd_congress.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.melretor.copd_congress.AppTestSupport;
import com.melretor.copd_congress.R;
import com.melretor.copd_congress.helper.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Authenticator;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** Login, forgot password, registration and profile, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Counter that newEmail combines with the nanosecond clock, so each generated address differs
     * from every earlier one in the run and a registration is never refused as taken by accident.
     */
    private static final AtomicInteger USERS = new AtomicInteger();
    /**
     * Field ids in the order that type and assertEachFieldCheckedInOrder index them: value i lands
     * in field i. Reordering this array moves test values into other fields. The confirm field
     * comes after country.
     */
    private static final int[] REGISTRATION = {R.id.registrationFirstname, R.id.registrationSurname, R.id.registrationEmail,
            R.id.registrationPassword, R.id.registrationPosition, R.id.registrationCountry, R.id.registrationPasswordConfirm};
    /**
     * Same role for the profile form. The new, confirm and current password fields come last, so a
     * call with five values touches only the personal fields.
     */
    private static final int[] PROFILE = {R.id.myProfileFirstname, R.id.myProfileLastname, R.id.myProfileEmail,
            R.id.myProfilePosition, R.id.myProfileCountry, R.id.myProfileNewPassword, R.id.myProfileNewPasswordConfirm,
            R.id.myProfileCurrentPassword};

    /**
     * Runs before every test, so each test talks to a running server.
     */
    @Before
    public void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    /**
     * For example, the third call gives "user3.", then the current nanosecond value, then the
     * fixed domain.
     */
    private static String newEmail() {
        return "user" + USERS.incrementAndGet() + "." + System.nanoTime() + "@example.org";
    }

    /**
     * Casting to TextView lets this read any text-bearing view by its id.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types the values into the fields, in the order given; null leaves a field as it is. */
    private static void type(Activity screen, int[] fields, String... values) {
        // Only as many fields as values are touched, so a shorter list leaves the trailing fields
        // unchanged. For example, type(settings, PROFILE, null, "Byron") changes only the last
        // name.
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((TextView) screen.findViewById(fields[i])).setText(values[i]);
            }
        }
    }

    /** Clicks the button showing the given text, so its layout onClick binding is used. */
    private static void press(Activity screen, int label) {
        // The search starts at the content root, so toolbar menu items are never matched. The
        // assert fails both when no view is found and when performClick reports that no listener
        // handled the click.
        View button = find(screen.findViewById(android.R.id.content), screen.getString(label));
        assertTrue("no button " + screen.getString(label), button != null && button.performClick());
    }

    private static View find(View view, String label) {
        // Depth-first search in child order; the first view whose whole text equals the label and
        // that has a click listener wins.
        if (view instanceof TextView && view.hasOnClickListeners() && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the action, waits for a new dialog and returns its message; the progress bar must be gone by then. */
    private static String dialogAfter(Activity screen, Runnable action) {
        // The dialog that was latest before the action is remembered, so one left over from an
        // earlier step is not mistaken for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // The dialog must be both new and showing.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Checked once the dialog is up, so a screen that reports a result while still showing its
        // progress bar fails here.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBarView).getVisibility());
        String message = AppTestSupport.message(latestDialog());
        // Dismissing the dialog keeps it from piling up on the next check.
        latestDialog().dismiss();
        return message;
    }

    /**
     * For each message in turn: the fields before it hold their values, its own field and those after it are
     * empty (the first one blanks only), and submitting shows that message.
     */
    private static void assertEachFieldCheckedInOrder(Activity screen, int[] fields, String[] values, int[] messages, int submit) {
        // Trace for i = 2: typed becomes {"Ada", "Lovelace", "", "", ...}, and the third message
        // (the e-mail one) is expected. For i = 0 the first field holds a single blank, so a
        // blank-only first name must count as empty. Fields past values.length are never typed
        // here.
        for (int i = 0; i < messages.length; i++) {
            String[] typed = new String[values.length];
            for (int j = 0; j < values.length; j++) {
                typed[j] = j < i ? values[j] : j == 0 ? " " : "";
            }
            type(screen, fields, typed);
            assertEquals(screen.getString(messages[i]), error(screen, submit));
        }
    }

    private static String error(Activity screen, int label) {
        return dialogAfter(screen, () -> press(screen, label));
    }

    /** Picks a toolbar menu entry of the screen and starts the screen it asks for, as Android would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T viaMenu(Activity from, int entry) throws Exception {
        // clickMenuItem returns true only when the screen handled the item. T is inferred from the
        // assignment, so a screen of the wrong class fails there with a ClassCastException.
        assertTrue(shadowOf(from).clickMenuItem(entry));
        return (T) started(from, Activity.class);
    }

    private static <T extends Activity> T started(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so each started intent
        // can be read only once. The class is loaded by its recorded name, so the screen is opened
        // with the real intent and its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = AccountJobsTest.class.getClassLoader()
                .loadClass(intent.getComponent().getClassName()).asSubclass(Activity.class);
        assertTrue(screen.getName(), expected.isAssignableFrom(screen));
        return expected.cast(open(screen, intent));
    }

    private static void goOffline() {
        // With no active network info the app sees itself as offline; this lasts for the rest of
        // the test.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Registers a user through the registration screen (opened from the given screen's menu) with the password secret1; returns the e-mail. */
    private static String register(Activity from) throws Exception {
        // Success is detected by the form finishing. A refused registration shows a dialog
        // instead, and the waitFor times out.
        String email = newEmail();
        RegistrationActivity form = viaMenu(from, R.id.menuRegistration);
        type(form, REGISTRATION, "Ada", "Lovelace", email, "secret1", "Pulmonologist", "Germany", "secret1");
        press(form, R.string.registration_submit);
        waitFor("the registration", form::isFinishing);
        return email;
    }

    /** Logs in through the login screen (opened from the given screen's menu). */
    private static void logIn(Activity from, String email, String password) throws Exception {
        // This waits only for AppConfig to report a login, not for the login screen to close.
        LoginActivity login = viaMenu(from, R.id.menuLogin);
        type(login, new int[] {R.id.loginEmail, R.id.loginPassword}, email, password);
        press(login, R.string.login_submit);
        waitFor("the login", () -> new AppConfig().getLoggedIn());
    }

    /** A logged-in user's settings screen, opened from the menu's Profile entry: the form open and filled. */
    private static SettingsActivity profile(Activity from) throws Exception {
        // A non-empty e-mail field shows that the server's answer has filled the form.
        SettingsActivity settings = viaMenu(from, R.id.menuProfile);
        waitFor("the profile", () -> !text(settings, R.id.myProfileEmail).isEmpty());
        return settings;
    }

    @Test
    public void registrationFromTheAppStartOpensLoginAndClosesTheForm() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        RegistrationActivity form = viaMenu(home, R.id.menuRegistration);
        type(form, REGISTRATION, "Ada", "Lovelace", newEmail(), "secret1", "Nurse", "France", "secret1");
        ((Switch) form.findViewById(R.id.registrationOptin)).setChecked(true);
        press(form, R.string.registration_submit);
        waitFor("the registration", form::isFinishing);
        // After a successful registration the next started screen must be the login screen.
        started(form, LoginActivity.class);
        // The recorded tracking hits must name the registration screen.
        assertTrue(AppTestSupport.hits().contains("&cd=registration_screen"));
    }

    @Test
    public void loginFromTheAppStartSavesTheTokenOpensHomeAndClosesTheOtherScreens() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        // The settings screen is opened in between so that the test can check the login closes it
        // as well.
        SettingsActivity settings = viaMenu(home, R.id.menuSettings);
        LoginActivity login = viaMenu(settings, R.id.menuLogin);

        type(login, new int[] {R.id.loginEmail, R.id.loginPassword}, email, "wrong");
        // A wrong password shows the login error and logs nobody in.
        assertEquals(login.getString(R.string.login_error), error(login, R.string.login_submit));
        assertFalse(new AppConfig().getLoggedIn());

        // the server's certificate is checked: while it isn't trusted, the right password logs nobody in
        String trustStore = System.clearProperty("javax.net.ssl.trustStore");
        // Only the password field changes; the e-mail stays as typed.
        type(login, new int[] {R.id.loginPassword}, "secret1");
        try {
            assertEquals(login.getString(R.string.login_error), error(login, R.string.login_submit));
        } finally {
            // Restored in finally, so the later steps, and the later tests, have the trust store
            // again.
            System.setProperty("javax.net.ssl.trustStore", trustStore);
        }
        assertFalse(new AppConfig().getLoggedIn());

        // Same fields as before, now with the trust store back in place.
        press(login, R.string.login_submit);
        waitFor("the login", () -> new AppConfig().getLoggedIn());
        // the web service's credentials answer the web service alone, not the file server
        URL files = new URL(new AppConfig().getConfigString("FILES_URL"));
        // requestPasswordAuthentication returns null when the default authenticator offers no
        // credentials for this host and port.
        assertNull(Authenticator.requestPasswordAuthentication(files.getHost(), null, files.getPort(), "http", "", "basic", files, Authenticator.RequestorType.SERVER));
        AppConfig config = new AppConfig();
        assertFalse(config.getWebApiToken().isEmpty());
        // The login keeps the token and also something that lets the app check the current
        // password locally.
        assertTrue(config.isCurrentPasswordCorrect("secret1"));
        // The login's own first started intent leads to the home screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        waitFor("the other screens to close", () -> login.isFinishing() && settings.isFinishing());
        // The home screen launched at the start stays open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownAddressAndConfirmsAKnownOne() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        LoginActivity login = viaMenu(home, R.id.menuLogin);
        press(login, R.string.login_forgot);
        ForgotPasswordActivity forgot = started(login, ForgotPasswordActivity.class);

        // The prefix keeps the address well formed but unknown to the server.
        type(forgot, new int[] {R.id.forgotPwdEmail}, "nobody." + email);
        assertEquals(forgot.getString(R.string.forgotpwd_error), error(forgot, R.string.forgot_submit));
        assertFalse(forgot.isFinishing());

        type(forgot, new int[] {R.id.forgotPwdEmail}, email);
        // dialogAfter is not used here, because this dialog must be closed with its positive
        // button rather than dismissed, to see the screen finish.
        Dialog before = ShadowDialog.getLatestDialog();
        press(forgot, R.string.forgot_submit);
        waitFor("the success dialog", () -> ShadowDialog.getLatestDialog() != before);
        android.support.v7.app.AlertDialog dialog = latestDialog();
        assertEquals(forgot.getString(R.string.forgotpwd_success),
                AppTestSupport.message(dialog));
        assertFalse(forgot.isFinishing());
        // Only the positive button, not the dialog itself, closes the forgot-password screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", forgot::isFinishing);
    }

    @Test
    public void profileFromTheAppStartIsFilledFromTheServerAndSavesAChange() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        logIn(home, email, "secret1");

        SettingsActivity settings = profile(home);
        assertEquals("Ada", text(settings, R.id.myProfileFirstname));
        assertEquals("Lovelace", text(settings, R.id.myProfileLastname));
        assertEquals(email, text(settings, R.id.myProfileEmail));
        assertEquals("Pulmonologist", text(settings, R.id.myProfilePosition));
        assertEquals("Germany", text(settings, R.id.myProfileCountry));

        // The nulls leave the first name and e-mail as the server filled them; the password fields
        // are not typed.
        type(settings, PROFILE, null, "Byron", null, "Researcher", "Italy");
        ((Switch) settings.findViewById(R.id.myProfileOptin)).setChecked(true);
        press(settings, R.string.settings_myprofile_submit);
        // This waits for any toast; it can be the first one, since none is shown earlier in this
        // test.
        waitFor("the saved toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(settings.getString(R.string.settings_myprofile_success), ShadowToast.getTextOfLatestToast());

        // closed and opened again from the menu's Settings entry: the form shows what the server kept
        SettingsActivity again = viaMenu(settings, R.id.menuSettings);
        // A freshly opened settings screen keeps the profile form collapsed.
        assertEquals(View.GONE, again.findViewById(R.id.settingsMyProfileHolder).getVisibility());
        // Clicking the profile item expands the form and loads it again from the server.
        again.findViewById(R.id.settingsItemProfile).performClick();
        waitFor("the profile", () -> !text(again, R.id.myProfileEmail).isEmpty());
        assertEquals("Byron", text(again, R.id.myProfileLastname));
        assertEquals("Researcher", text(again, R.id.myProfilePosition));
        assertEquals("Italy", text(again, R.id.myProfileCountry));
        assertTrue(((Switch) again.findViewById(R.id.myProfileOptin)).isChecked());
    }

    @Test
    public void registrationChecksItsFieldsInOrderBeforeAnyRequest() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        RegistrationActivity form = viaMenu(home, R.id.menuRegistration);
        String email = newEmail();
        int[] messages = {R.string.registration_error_firstname, R.string.registration_error_lastname,
                R.string.registration_error_email, R.string.registration_error_password, R.string.registration_error_position,
                R.string.registration_error_country};
        // "Atlantis" is not empty, so it passes the empty checks but not the country list. That is
        // why the full set of values ends in the list error.
        String[] values = {"Ada", "Lovelace", email, "secret1", "Nurse", "Atlantis"};
        // values has six entries, so the confirm field, the seventh, stays empty throughout this
        // loop.
        assertEachFieldCheckedInOrder(form, REGISTRATION, values, messages, R.string.registration_submit);
        type(form, REGISTRATION, values);
        assertEquals(form.getString(R.string.registration_error_country_list), error(form, R.string.registration_submit));
        // Seven values: country becomes a listed one, and the confirm field is emptied.
        type(form, REGISTRATION, null, null, null, null, null, "Spain", "");
        assertEquals(form.getString(R.string.registration_error_passwordconfirm_empty), error(form, R.string.registration_submit));
        type(form, REGISTRATION, null, null, null, null, null, null, "secret2");
        // "secret2" does not match the password "secret1" typed earlier.
        assertEquals(form.getString(R.string.registration_error_passwordconfirm_missmatch), error(form, R.string.registration_submit));
        assertFalse(form.isFinishing());
        // Refused forms start no screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void profileChecksItsFieldsInOrderIncludingTheCurrentPassword() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        logIn(home, email, "secret1");
        SettingsActivity settings = profile(home);

        int[] messages = {R.string.registration_error_firstname, R.string.registration_error_lastname,
                R.string.registration_error_email, R.string.registration_error_position, R.string.registration_error_country};
        String[] values = {"Ada", "Lovelace", email, "Nurse", "Atlantis"};
        // Five values, so the three password fields are never typed by this loop.
        assertEachFieldCheckedInOrder(settings, PROFILE, values, messages, R.string.settings_myprofile_submit);
        type(settings, PROFILE, values);
        assertEquals(settings.getString(R.string.registration_error_country_list), error(settings, R.string.settings_myprofile_submit));
        // A new password with an empty confirmation.
        type(settings, PROFILE, null, null, null, null, "Spain", "secret2", "");
        assertEquals(settings.getString(R.string.registration_error_passwordconfirm_empty), error(settings, R.string.settings_myprofile_submit));
        type(settings, PROFILE, null, null, null, null, null, null, "secret3");
        assertEquals(settings.getString(R.string.registration_error_passwordconfirm_missmatch), error(settings, R.string.settings_myprofile_submit));
        // Eight values: the confirmation now matches and only the current password is wrong.
        type(settings, PROFILE, null, null, null, null, null, null, "secret2", "wrong");
        assertEquals(settings.getString(R.string.settings_myprofile_error_current), error(settings, R.string.settings_myprofile_submit));
        // No toast means the refused attempts saved nothing.
        assertNull(ShadowToast.getTextOfLatestToast());

        // with the right current password the new password is saved: it logs in, the old one no longer does
        saveProfile(settings, "secret2", "secret1");
        // the new password is now the current one, the old one is not; a blank at a password's end is kept
        type(settings, PROFILE, null, null, null, null, null, "pad-4 ", "pad-4 ", "secret1");
        // "secret1" was replaced by "secret2" in the previous save, so it is refused here.
        assertEquals(settings.getString(R.string.settings_myprofile_error_current), error(settings, R.string.settings_myprofile_submit));
        saveProfile(settings, "pad-4 ", "secret2");
        // "pad-4" lacks the trailing blank of the saved "pad-4 ", and is refused: the blank is
        // part of the password.
        type(settings, PROFILE, null, null, null, null, null, "secret3", "secret3", "pad-4");
        assertEquals(settings.getString(R.string.settings_myprofile_error_current), error(settings, R.string.settings_myprofile_submit));
        saveProfile(settings, "secret3", "pad-4 ");
        LoginActivity login = viaMenu(settings, R.id.menuLogin);
        type(login, new int[] {R.id.loginEmail, R.id.loginPassword}, email, "secret1");
        assertEquals(login.getString(R.string.login_error), error(login, R.string.login_submit));
        // logIn waits for getLoggedIn to turn true, so it is cleared first; otherwise the wait
        // would pass before this login had happened.
        new AppConfig().saveLoggedIn(false);
        logIn(home, email, "secret3");
    }

    /** Changes the password in the open profile form and waits for the saved toast. */
    private static void saveProfile(SettingsActivity settings, String newPassword, String currentPassword) {
        // The toast count is remembered because earlier saved toasts remain the latest text; only
        // a rising count shows a new toast.
        int toasts = ShadowToast.shownToastCount();
        type(settings, PROFILE, null, null, null, null, null, newPassword, newPassword, currentPassword);
        press(settings, R.string.settings_myprofile_submit);
        waitFor("the saved toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(settings.getString(R.string.settings_myprofile_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorCodesOfRegistrationAndProfileShowTheirMessages() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String taken = register(home);
        RegistrationActivity form = viaMenu(home, R.id.menuRegistration);
        // "not-an-address" passes the app's own checks, so the e-mail error comes from the
        // server's answer.
        type(form, REGISTRATION, "Ada", "Lovelace", "not-an-address", "secret1", "Nurse", "Spain", "secret1");
        assertEquals(form.getString(R.string.registration_error_email_invalid), error(form, R.string.registration_submit));
        // Only the e-mail changes, to the one registered above.
        type(form, REGISTRATION, null, null, taken);
        assertEquals(form.getString(R.string.registration_error_email_exists), error(form, R.string.registration_submit));
        // a password of blanks passes the app's check (passwords are not trimmed); the server refuses it with error_data
        type(form, REGISTRATION, null, null, newEmail(), "   ", null, null, "   ");
        assertEquals(form.getString(R.string.registration_error), error(form, R.string.registration_submit));
        assertFalse(form.isFinishing());

        // A separate account is made, whose profile is then pointed at the taken and the invalid
        // addresses.
        String email = register(home);
        logIn(home, email, "secret1");
        SettingsActivity settings = profile(home);
        type(settings, PROFILE, null, null, "not-an-address");
        assertEquals(settings.getString(R.string.registration_error_email_invalid), error(settings, R.string.settings_myprofile_submit));
        type(settings, PROFILE, null, null, taken);
        assertEquals(settings.getString(R.string.registration_error_email_exists), error(settings, R.string.settings_myprofile_submit));
        // These server refusals keep the user logged in, unlike the unknown-token case in the next
        // test.
        assertTrue(new AppConfig().getLoggedIn());
    }

    @Test
    public void anUnknownTokenLogsOutOnLoadAndOnSave() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        logIn(home, email, "secret1");
        AppConfig config = new AppConfig();

        // the load with a token the server does not know
        config.saveWebApiToken("unknown-token");
        // Opened from Settings, the form is collapsed, so clicking its item starts the load with
        // the bad token.
        SettingsActivity settings = viaMenu(home, R.id.menuSettings);
        assertEquals(settings.getString(R.string.settings_myprofile_get_error),
                dialogAfter(settings, () -> settings.findViewById(R.id.settingsItemProfile).performClick()));
        assertFalse(config.getLoggedIn());
        // The refused token is cleared along with the login flag.
        assertEquals("", config.getWebApiToken());
        assertEquals(View.GONE, settings.findViewById(R.id.settingsMyProfileHolder).getVisibility());
        assertEquals(settings.getString(R.string.settings_myprofile_notloggedin_error),
                dialogAfter(settings, () -> settings.findViewById(R.id.settingsItemProfile).performClick()));

        // the save with a token that went stale after the form was loaded
        logIn(settings, email, "secret1");
        // Loaded with a valid token first, then the token is replaced, so only the save meets the
        // stale token.
        SettingsActivity again = profile(home);
        config.saveWebApiToken("unknown-token");
        // The save shows the same message as a failed load.
        assertEquals(again.getString(R.string.settings_myprofile_get_error), error(again, R.string.settings_myprofile_submit));
        assertFalse(config.getLoggedIn());
        assertEquals("", config.getWebApiToken());
        assertEquals(View.GONE, again.findViewById(R.id.settingsMyProfileHolder).getVisibility());
    }

    @Test
    public void everyAccountFormNeedsItsFieldsAndTheNetwork() throws Exception {
        Activity home = AppTestSupport.launchSynced().get();
        String email = register(home);
        logIn(home, email, "secret1");
        SettingsActivity settings = profile(home);

        LoginActivity login = viaMenu(home, R.id.menuLogin);
        // A fresh login screen has both fields empty, and the e-mail is checked first.
        assertEquals(login.getString(R.string.login_error_email), error(login, R.string.login_submit));
        type(login, new int[] {R.id.loginEmail}, email);
        assertEquals(login.getString(R.string.login_error_password), error(login, R.string.login_submit));
        press(login, R.string.login_forgot);
        ForgotPasswordActivity forgot = started(login, ForgotPasswordActivity.class);
        // The forgot screen also starts empty and asks for the e-mail.
        assertEquals(forgot.getString(R.string.forgotpwd_error_email), error(forgot, R.string.forgot_submit));

        goOffline();
        String offline = login.getString(R.string.error_offline);
        // With every field now filled, the checks pass and the offline message is all that
        // remains.
        type(login, new int[] {R.id.loginPassword}, "secret1");
        assertEquals(offline, error(login, R.string.login_submit));
        type(forgot, new int[] {R.id.forgotPwdEmail}, email);
        assertEquals(offline, error(forgot, R.string.forgot_submit));
        RegistrationActivity form = viaMenu(home, R.id.menuRegistration);
        type(form, REGISTRATION, "Ada", "Lovelace", newEmail(), "secret1", "Nurse", "Spain", "secret1");
        assertEquals(offline, error(form, R.string.registration_submit));
        // The profile form opened before going offline still holds its loaded values, so its save
        // meets the offline check.
        assertEquals(offline, error(settings, R.string.settings_myprofile_submit));
        SettingsActivity closed = viaMenu(home, R.id.menuSettings);
        // Loading the profile offline shows the offline message, and the form stays collapsed.
        assertEquals(offline, dialogAfter(closed, () -> closed.findViewById(R.id.settingsItemProfile).performClick()));
        assertEquals(View.GONE, closed.findViewById(R.id.settingsMyProfileHolder).getVisibility());
        // Being offline neither logs out, nor saves anything, nor closes a screen.
        assertTrue(new AppConfig().getLoggedIn());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing() || form.isFinishing() || forgot.isFinishing());
    }
}
