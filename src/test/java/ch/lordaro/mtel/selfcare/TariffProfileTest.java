/*
 * Robolectric tests drive the app's tariff and profile screens through the navigation drawer, then
 * check what the views show, what the backend object recorded or now holds, and what the app
 * cached in shared preferences. setUp resets the backend to its seed state and clears the client's
 * session. The open helper stores a session, passes through the splash screen, launches the
 * selfcare activity and picks a drawer item. The other helpers read tab labels, list rows, dialogs
 * and toasts. Answers arrive asynchronously, so most checks poll through AppDriver.settle, often
 * on the backend's request log, instead of relying on call order.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabWidget;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.LoginActivity;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.stub.Backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The tariff screen (plans, bundles, changes) and the profile screen (details, edit, password) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class TariffProfileTest {

    /** The seed's prepaid account, signed in with this token by setUp. */
    static final String PREPAID_MSISDN = "436509876543";
    /**
     * setUp writes this token into the prepaid account, so a session stored with it is accepted by
     * the backend.
     */
    static final String PREPAID_TOKEN = "3d9e6f1a2b4c4d8e9f0a1b2c3d4e5f60";

    private Context context;
    private Backend backend;
    /**
     * Set by open. Every view helper reads from it, so each test must call open before using rows,
     * text, setText or showTab.
     */
    private Activity selfcare;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Resetting puts the seed state back, so plans, bundles, passwords and removed fields
        // changed by one test do not leak into the next.
        backend = Backend.start().reset();
        backend.accountByMsisdn(PREPAID_MSISDN).addProperty("token", PREPAID_TOKEN);
        // Clearing the client's token and phone number means no session survives from an earlier
        // test; each test stores its own through open.
        MTelClient.setTokenID(null);
        MTelClient.setPhoneNumber(context, null);
    }

    // _____________TARIFF_____________

    @Test
    public void tariffTabsShowTheCurrentPlanAndBundlesInTheChosenLanguage() {
        // The language is stored before the screen opens, so the lists load in German. The other
        // tests keep the default language, whose texts they assert.
        BasicUtils.saveSharedPreferences(context, "LANGUAGE", "de");
        openTariffs(SessionTest.SEED_TOKEN, SessionTest.MSISDN, "m:tel Business");

        assertEquals(Arrays.asList(context.getString(R.string.tariff_tabPLAN), context.getString(R.string.tariff_tabBUNDLE)),
                tabLabels());
        // Only the fourth row is checked because it is the seed account's current plan.
        assertEquals(Arrays.asList("[ ] m:tel S / 1 GB und 100 Minuten im Monat", "[ ] m:tel M / 5 GB und 500 Minuten im Monat",
                "[ ] m:tel L / 20 GB und unbegrenzt telefonieren", "[x] m:tel Business / Unbegrenzt für Firmen"),
                rows(R.id.lv_tariff_plan));

        showTab(1);
        assertEquals(Arrays.asList("[ ] Roaming EU / 100 Minuten in der EU 1x"), rows(R.id.lv_tariff_bundle));
        // The bundle descriptions are fetched by a POST to the tariff API, separately from the
        // account's own plan and bundles.
        assertTrue(backend.requests.contains("POST tariff-api.example /selfcare/api/bundle/desc"));
    }

    @Test
    public void postpaidAccountCannotChooseAPlan() {
        openTariffs(SessionTest.SEED_TOKEN, SessionTest.MSISDN, "m:tel Business");
        // Tapping another plan on a postpaid account leaves the mark on the current plan, as the
        // next two asserts show.
        clickRow(R.id.lv_tariff_plan, 0);
        assertEquals("[x] m:tel Business / Neograničeno za firme", rows(R.id.lv_tariff_plan).get(3));
        assertEquals("[ ] m:tel S / 1 GB i 100 minuta mjesečno", rows(R.id.lv_tariff_plan).get(0));

        selfcare.findViewById(R.id.btn_ok_ft).performClick();
        // A condition that is never true makes settle wait the full 300 ms, which gives any dialog
        // the confirm press would post time to appear.
        AppDriver.settle(() -> false, 300);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void prepaidAccountChangesPlanAndAddsABundleThenSeesTheNewState() {
        openTariffs(PREPAID_TOKEN, PREPAID_MSISDN, "m:tel M");
        // The current plan is at index 1, so tapping index 2 moves the radio mark to the L plan.
        clickRow(R.id.lv_tariff_plan, 2);
        assertEquals("[x] m:tel L / 20 GB i neograničeni pozivi", rows(R.id.lv_tariff_plan).get(2));
        showTab(1);
        // The count suffix appears only for bundles the account already holds; "2x" matches the
        // two NET_1GB entries in its bundles array.
        assertEquals(Arrays.asList("[ ] Internet 1 GB / 1 GB na 30 dana 2x", "[ ] Roming EU / 100 minuta u EU"),
                rows(R.id.lv_tariff_bundle));
        clickRow(R.id.lv_tariff_bundle, 1);

        // The price asked is checked as the sum 9.50 for the plan change plus the one added
        // bundle.
        confirm(5.00f + 4.50f);
        JsonObject account = backend.accountByMsisdn(PREPAID_MSISDN);
        assertEquals("PRE_L", Backend.str(account, "plan"));
        // The new bundle is appended after the two existing NET_1GB entries.
        assertEquals("[\"NET_1GB\",\"NET_1GB\",\"ROAM_EU\"]", account.get("bundles").toString());
        // The summary gives one line per change, each made of the item's name, a success text and
        // a newline, listing the plan first.
        assertEquals("m:tel L" + context.getString(R.string.msg_tariff_activate_succes) + "\n"
                + "Roming EU" + context.getString(R.string.msg_tariff_activate_succes) + "\n", summary());

        // The screen loads again: the new plan is the current one, the bundles of its catalogue show their counts.
        assertTrue(rows(R.id.lv_tariff_bundle).toString() + rows(R.id.lv_tariff_plan), AppDriver.settle(() -> rows(R.id.lv_tariff_bundle).equals(Arrays.asList(
                "[ ] Internet 1 GB / 1 GB na 30 dana 2x", "[ ] Roming EU / 100 minuta u EU 1x")), 5000));
        showTab(0);
        assertTrue(AppDriver.settle(() -> rows(R.id.lv_tariff_plan).get(2).startsWith("[x] m:tel L"), 2000));
        // Index 1, the former plan, must have lost its mark after the reload.
        assertFalse(rows(R.id.lv_tariff_plan).get(1).startsWith("[x]"));
    }

    @Test
    public void prepaidAccountDropsItsPlanTogetherWithABundleActivation() {
        openTariffs(PREPAID_TOKEN, PREPAID_MSISDN, "m:tel M");
        // Tapping the row of the current plan clears its mark, so no plan row is checked; the
        // confirm then deactivates the plan.
        clickRow(R.id.lv_tariff_plan, 1);
        assertFalse(String.join("", rows(R.id.lv_tariff_plan)).contains("[x]"));
        showTab(1);
        clickRow(R.id.lv_tariff_bundle, 0);

        // Only the bundle is charged, so the price is 3.00 with nothing added for the dropped
        // plan.
        confirm(3.00f);
        JsonObject account = backend.accountByMsisdn(PREPAID_MSISDN);
        assertFalse(account.has("plan"));
        assertEquals("[\"NET_1GB\",\"NET_1GB\",\"NET_1GB\"]", account.get("bundles").toString());
        assertEquals("m:tel M" + context.getString(R.string.msg_tariff_deactivate_succes) + "\n"
                + "Internet 1 GB" + context.getString(R.string.msg_tariff_activate_succes) + "\n", summary());
        // The reload shows the NET_1GB count rising from 2x to 3x.
        assertTrue(rows(R.id.lv_tariff_bundle).toString(), AppDriver.settle(() -> rows(R.id.lv_tariff_bundle).get(0).endsWith(" 3x"), 5000));
        showTab(0);
        assertFalse(String.join("", rows(R.id.lv_tariff_plan)).contains("[x]"));
    }

    @Test
    public void bundleWhoseCatalogueRowHasNoInitialChargeIsLeftOut() {
        // The ROAM_EU catalogue entry loses its initialCharge before the screen opens.
        for (JsonElement bundle : backend.state().getAsJsonArray("tariff_bundles")) {
            if ("ROAM_EU".equals(Backend.str(bundle.getAsJsonObject(), "bundleCode"))) bundle.getAsJsonObject().remove("initialCharge");
        }
        openTariffs(PREPAID_TOKEN, PREPAID_MSISDN, "m:tel M");
        showTab(1);
        // The descriptions are still requested, yet the row without a charge is left out and only
        // the Internet bundle is listed.
        assertTrue(backend.requests.contains("POST tariff-api.example /selfcare/api/bundle/desc"));
        assertEquals(Arrays.asList("[ ] Internet 1 GB / 1 GB na 30 dana 2x"), rows(R.id.lv_tariff_bundle));
    }

    @Test
    public void leavingTheTariffScreenWhileItLoads() throws InterruptedException {
        // The descriptions and the account's plan and bundles come back after the screen is gone.
        leaveTariffsWhileTheyLoad(() -> { });
        // So does a plan catalogue with no plans.
        leaveTariffsWhileTheyLoad(() -> backend.state().add("tariff_plans", new JsonArray()));
    }

    @Test
    public void tariffScreenReportsASystemErrorAndARejectedToken() {
        // With no plan catalogue in its state, the backend answers with a system error.
        backend.state().remove("tariff_plans");
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_tariff);
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_SYSTEM_ERROR), alertMessage());
        // A system error keeps the stored session.
        assertEquals(SessionTest.MSISDN, Token.readMSISDN(context));

        backend.reset();
        // Replacing the token makes the seed token stale, and the stored MSISDN is then cleared.
        backend.accountByMsisdn(SessionTest.MSISDN).addProperty("token", "replaced");
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_tariff);
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_INVALID_TOKEN), alertMessage());
        assertNull(Token.readMSISDN(context));
    }

    // _____________PROFILE_____________

    @Test
    public void profileTabsShowTheFreshDetailsAndCacheThem() throws Exception {
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_profile);
        assertEquals(Arrays.asList(context.getString(R.string.profile_tabA), context.getString(R.string.profile_tabB)),
                tabLabels());
        // The password button of tab A is found, so the first tab is the one shown on opening.
        assertTrue(selfcare.findViewById(R.id.btn_prA_SEND1) != null);

        showTab(1);
        assertTrue(AppDriver.settle(() -> "Ana".equals(text(R.id.et_prB_ime)), 5000));
        assertEquals("Horvat", text(R.id.et_prB_prezime));
        // The birth date is displayed as dd.MM.yyyy.
        assertEquals("05.03.1990", text(R.id.date_picker_widget_text));
        assertEquals("ana.horvat@example.com", text(R.id.et_prB_email));
        assertTrue(((RadioButton) selfcare.findViewById(R.id.rb_gender_f)).isChecked());
        // The whole answer is cached, including the city, which none of the checked fields
        // display.
        JSONObject cached = BasicUtils.loadJsonObjectFromSharedPrefs(context, "JK_PROFILE_DETAILS");
        assertEquals("Wien", cached.getJSONObject("details").getString("city"));
    }

    @Test
    public void profileKeepsTheCachedDetailsOnSystemErrorAndReportsARejectedToken() {
        // This cached answer is stored first so the screen has something to fall back on.
        BasicUtils.saveSharedPreferences(context, "JK_PROFILE_DETAILS",
                "{\"status\":\"ok\",\"details\":{\"firstname\":\"Cached\",\"lastname\":\"Horvat\",\"city\":\"Linz\"}}");
        // Without a profile object the details request fails with a system error.
        backend.accountByMsisdn(SessionTest.MSISDN).remove("profile");
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_profile);
        // Toasts are cleared after opening, so awaitToast sees only the toast raised by loading
        // tab B.
        ShadowToast.reset();
        showTab(1);
        awaitToast(R.string.toast_msg_ERR_CODE_SYSTEM_ERROR);
        assertEquals("Cached", text(R.id.et_prB_ime));
        // The city field is filled from the cache too, not only the names.
        assertEquals("Linz", text(R.id.et_prB_mjesto));

        backend.accountByMsisdn(SessionTest.MSISDN).addProperty("token", "replaced");
        // Sending with the stale token is rejected, and the stored MSISDN is then cleared.
        send(R.id.btn_send_pbB, R.string.toast_msg_ERR_CODE_INVALID_TOKEN);
        assertNull(Token.readMSISDN(context));
    }

    @Test
    public void profileEditIsValidatedByTheServerAndStored() {
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_profile);
        showTab(1);
        // The details must have loaded before editing, or they could overwrite the values set
        // below.
        AppDriver.settle(() -> "Ana".equals(text(R.id.et_prB_ime)), 5000);

        // Each send below resets the toasts and waits for one server verdict. The address here has
        // no top-level domain.
        setText(R.id.et_prB_email, "ana.horvat@example");
        send(R.id.btn_send_pbB, R.string.toast_msg_ERR_CODE_EMAIL_INVALID);
        setText(R.id.et_prB_email, "Marko.Petrovic@example.com");
        // This address already belongs to another account, written with different letter case.
        send(R.id.btn_send_pbB, R.string.toast_msg_ERR_CODE_EMAIL_EXISTS);
        setText(R.id.et_prB_email, "ana@example.org");
        // A first name of a single space is reported as empty.
        setText(R.id.et_prB_ime, " ");
        send(R.id.btn_send_pbB, R.string.toast_msg_ERR_CODE_FIRST_NAME_EMPTY);
        setText(R.id.et_prB_ime, "Ana-Marija");
        // A birth year in the future is rejected.
        pickBirthDate(2990, 0, 1);
        send(R.id.btn_send_pbB, R.string.toast_msg_ERR_CODE_BIRTH_DATE_INVALID);
        // Months count from 0, so 3 is April and the field reads 06.04.1991.
        pickBirthDate(1991, 3, 6);
        assertEquals("06.04.1991", text(R.id.date_picker_widget_text));
        ((RadioButton) selfcare.findViewById(R.id.rb_gender_m)).setChecked(true);
        send(R.id.btn_send_pbB, R.string.toast_msg_PROFILE_EDIT_SUCCESS);

        JsonObject profile = backend.accountByMsisdn(SessionTest.MSISDN).getAsJsonObject("profile");
        assertEquals("Ana-Marija", Backend.str(profile, "firstname"));
        assertEquals("06.04.1991", Backend.str(profile, "birth_date"));
        assertEquals("M", Backend.str(profile, "sex"));
        assertEquals("ana@example.org", Backend.str(profile, "email"));
        // After a successful save the cache is refreshed with the new first name.
        assertTrue(BasicUtils.loadJsonObjectFromSharedPrefs(context, "JK_PROFILE_DETAILS").toString().contains("Ana-Marija"));
    }

    @Test
    public void passwordChangeWithMsisdnAndPukThenSignInTakesTheNewPassword() {
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_profile);
        // Tapping the header expands the section for changing the password with MSISDN and PUK.
        selfcare.findViewById(R.id.ll_prA_click_holder1).performClick();
        assertEquals(View.VISIBLE, selfcare.findViewById(R.id.ll_content1_prA).getVisibility());

        // The number is entered in a spaced local format.
        setText(R.id.et_prA_msisdn, "0664 1234567");
        setText(R.id.et_prA_puk, "12345678");
        setText(R.id.et_prA_newpass1, "fresh-pass1");
        // The repeat field is still empty, so the check fails before any request is sent.
        send(R.id.btn_prA_SEND1, R.string.toast_msg_validation_empty);
        setText(R.id.et_prA_newpass1again, "fresh-pass2");
        send(R.id.btn_prA_SEND1, R.string.toast_msg_validation_mismatch);
        setText(R.id.et_prA_newpass1again, "fresh-pass1");
        setText(R.id.et_prA_puk, "11111111");
        // With a wrong PUK the server rejects the change and the stored password stays the seed
        // one.
        send(R.id.btn_prA_SEND1, R.string.toast_msg_ERR_CODE_CHANGEPWD_WRONG_MSISDN_PUK1);
        assertEquals("secret123", Backend.str(backend.accountByMsisdn(SessionTest.MSISDN), "password"));
        setText(R.id.et_prA_puk, "12345678");
        send(R.id.btn_prA_SEND1, R.string.toast_msg_CAHNGEPASS_SUCCESS);
        // A successful change collapses the section again.
        assertEquals(View.GONE, selfcare.findViewById(R.id.ll_content1_prA).getVisibility());

        // Signing in with the new password must lead to the main screen.
        Activity login = AppDriver.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_msisdn)).setText(SessionTest.MSISDN);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("fresh-pass1");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), AppDriver.nextStarted(login, 5000).getComponent().getClassName());
    }

    @Test
    public void passwordChangeWithTheOldPassword() {
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_profile);
        // Tapping this header expands the section for changing the password with the old one.
        selfcare.findViewById(R.id.ll_prA_click_holder2).performClick();
        setText(R.id.et_prA_oldpass2, "secret12");
        setText(R.id.et_prA_newpass2, "other-pass");
        setText(R.id.et_prA_newpass2again, "other-pass");
        // The old password is wrong by one character, so the server refuses the change.
        send(R.id.btn_prA_SEND2, R.string.toast_msg_ERR_CODE_CHANGEPWD_WRONG_PASS);
        setText(R.id.et_prA_oldpass2, "secret123");
        send(R.id.btn_prA_SEND2, R.string.toast_msg_CAHNGEPASS_SUCCESS);
        assertEquals("other-pass", Backend.str(backend.accountByMsisdn(SessionTest.MSISDN), "password"));

        // The user leaves the screen while the next change runs.
        setText(R.id.et_prA_oldpass2, "other-pass");
        setText(R.id.et_prA_newpass2, "third-pass");
        setText(R.id.et_prA_newpass2again, "third-pass");
        ShadowToast.reset();
        // The drawer switches to the credit screen right after the press. The success toast and
        // the stored password show that the request still completes.
        selfcare.findViewById(R.id.btn_prA_SEND2).performClick();
        ((NavigationView) selfcare.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_credit, 0);
        awaitToast(R.string.toast_msg_CAHNGEPASS_SUCCESS);
        assertEquals("third-pass", Backend.str(backend.accountByMsisdn(SessionTest.MSISDN), "password"));
    }

    // _____________HELPERS_____________

    /** Starts the app with the stored session of this account, lets the credit screen load, then picks the drawer item. */
    private void open(String token, String msisdn, int drawerItem) {
        // The session is stored before the splash screen starts, so the splash finds a signed-in
        // account.
        Token.storeTokenAndMSISDN(context, token, msisdn);
        // The splash screen's next activity is only awaited, not launched. The selfcare activity
        // is launched directly on the next line.
        AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000);
        selfcare = AppDriver.launch(MSelfcareActivity.class);
        // A non-empty number on the credit screen shows its first load has finished.
        AppDriver.settle(() -> text(R.id.tv_cr_number).length() > 0, 3000);
        // Clearing dialogs here means alertMessage and summary see only dialogs raised by the
        // chosen screen.
        ShadowDialog.reset();
        ((NavigationView) selfcare.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        AppDriver.settle(() -> false, 200);
    }

    /** Opens the tariff screen and waits until the account's bundles are asked for and the plan list marks the current plan. */
    private void openTariffs(String token, String msisdn, String currentPlan) {
        open(token, msisdn, R.id.nav_tariff);
        // The account's bundles request, keyed by the token, comes after its plan is known.
        // Waiting for it first avoids reading the plan list before it is filled.
        AppDriver.settle(() -> backend.requests.contains("GET tariff-api.example /selfcare/api/profile/bundles/" + token), 5000);
        AppDriver.settle(() -> rows(R.id.lv_tariff_plan).stream().anyMatch(row -> row.startsWith("[x] " + currentPlan)), 5000);
        // This extra pause lets late adapter updates land before the final check.
        AppDriver.settle(() -> false, 300);
        // The failure message carries the rows and the request log, to show what had loaded.
        assertTrue(rows(R.id.lv_tariff_plan).toString() + backend.requests,
                rows(R.id.lv_tariff_plan).stream().anyMatch(row -> row.startsWith("[x] " + currentPlan)));
    }

    /**
     * Opens the tariffs from the top-up screen; once the account's plan is answered, makes the change on the backend
     * and goes to the credit screen before the catalogues are answered, then waits for the account's bundles.
     */
    private void leaveTariffsWhileTheyLoad(Runnable change) throws InterruptedException {
        // The top-up screen is opened first, and the tariff screen is reached from it.
        open(SessionTest.SEED_TOKEN, SessionTest.MSISDN, R.id.nav_addition);
        // The log is cleared, so the assert below sees only requests from the tariff screen.
        backend.requests.clear();
        Menu menu = ((NavigationView) selfcare.findViewById(R.id.nav_view)).getMenu();
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        // The drawer action and a looper idle run while the backend's monitor is held. The backend
        // cannot answer the plan request until the tariff screen is built.
        synchronized (backend) { // the account's plan is answered once the screen is up
            menu.performIdentifierAction(R.id.nav_tariff, 0);
            looper.idle();
        }
        // The loop polls until the main looper has queued work again, meaning the plan answer has
        // been posted, or until 5 seconds pass.
        for (long end = System.currentTimeMillis() + 5000; looper.isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        String api = "GET tariff-api.example /selfcare/api/profile/";
        // At this point exactly one request exists: the account's plan.
        assertEquals(Arrays.asList(api + "tariff/" + SessionTest.SEED_TOKEN), backend.requests);
        // The change runs under the same monitor, so it cannot interleave with an answer being
        // built.
        synchronized (backend) {
            change.run();
        }
        // The user leaves for the credit screen before the catalogues and bundles are answered.
        menu.performIdentifierAction(R.id.nav_credit, 0);
        assertTrue(AppDriver.settle(() -> backend.requests.contains(api + "bundles/" + SessionTest.SEED_TOKEN), 5000));
        AppDriver.settle(() -> false, 500);
        // The credit screen still shows the number, so the late answers did not disturb it.
        assertEquals(SessionTest.MSISDN, text(R.id.tv_cr_number));
    }

    private List<String> tabLabels() {
        TabWidget tabs = selfcare.findViewById(android.R.id.tabs);
        List<String> labels = new ArrayList<>();
        // The cast assumes each tab indicator is a TextView.
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(((TextView) tabs.getChildTabViewAt(i)).getText().toString());
        return labels;
    }

    /** Taps the tab's label in the strip. */
    private void showTab(int index) {
        ((TabWidget) selfcare.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        AppDriver.settle(() -> false, 300);
    }

    /** Each row (as its adapter draws it, scrolled into view or not) as "[x] name / description Nx", [x] for a checked mark. */
    private List<String> rows(int listId) {
        List<String> rows = new ArrayList<>();
        ListView list = selfcare.findViewById(listId);
        boolean plans = listId == R.id.lv_tariff_plan;
        // A missing list or adapter gives an empty list, not an error.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build each row fresh, so rows
            // scrolled out of view are included too.
            View row = list.getAdapter().getView(i, null, list);
            // Plan rows carry a radio button and bundle rows a checkbox.
            CompoundButton mark = row.findViewById(plans ? R.id.radioButton_rtp : R.id.checkBox_rtb);
            TextView count = row.findViewById(R.id.tv_count_rtb);
            rows.add((mark.isChecked() ? "[x] " : "[ ] ")
                    + ((TextView) row.findViewById(plans ? R.id.tv_name_rtp : R.id.tv_name_rtb)).getText() + " / "
                    + ((TextView) row.findViewById(plans ? R.id.tv_description_rtp : R.id.tv_description_rtb)).getText()
                    + (count != null && count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
        }
        return rows;
    }

    private void clickRow(int listId, int position) {
        ListView list = selfcare.findViewById(listId);
        // The laid-out child at that position is passed as the clicked view.
        list.performItemClick(list.getChildAt(position), position, 0);
        AppDriver.settle(() -> false, 100);
    }

    /** Presses the confirm button, checks the price asked, answers YES and waits for the changes to be answered. */
    private void confirm(float price) {
        // The request count is noted first, so the wait below can tell when the changes were
        // answered.
        int before = backend.requests.size();
        selfcare.findViewById(R.id.btn_ok_ft).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the title, a newline, the price text, then the price with two decimals
        // and a euro sign. For example, 9.5f gives " 9.50 €" in a locale with a point decimal
        // separator.
        assertEquals(context.getString(R.string.tariff_change_title) + "\n" + context.getString(R.string.msg_tariff_change_price)
                + String.format(" %.2f €", price), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // At least two new requests are needed, one per change in these tests.
        assertTrue(AppDriver.settle(() -> backend.requests.size() >= before + 2, 5000));
        AppDriver.settle(() -> false, 500);
    }

    /** The change summary, shown a second after the last answer. */
    private String summary() {
        Dialog confirmDialog = ShadowDialog.getLatestDialog();
        // The main looper's clock moves 1.1 s ahead, past the one-second delay before the summary
        // appears.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is new and showing proves the summary replaced the confirm dialog.
        assertTrue(dialog != confirmDialog && dialog.isShowing());
        assertEquals(context.getString(R.string.msg_tariff_change_result), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The summary is dismissed, so later dialog checks do not pick it up.
        dialog.dismiss();
        return message;
    }

    private String alertMessage() {
        assertTrue(AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null, 5000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int viewId) {
        TextView view = selfcare.findViewById(viewId);
        // A missing view reads as "", so settle conditions can be polled before the screen exists.
        return view == null ? "" : view.getText().toString();
    }

    private void setText(int viewId, String text) {
        ((EditText) selfcare.findViewById(viewId)).setText(text);
    }

    /** Presses the button and waits for the toast it leads to. */
    private void send(int buttonId, int toast) {
        // Old toasts are dropped first, so an earlier toast with the same text cannot satisfy the
        // wait.
        ShadowToast.reset();
        selfcare.findViewById(buttonId).performClick();
        awaitToast(toast);
    }

    private void awaitToast(int toast) {
        AppDriver.settle(() -> SessionTest.lastToast().equals(context.getString(toast)), 5000);
        // Asserting after the wait makes a failure report the toast that actually appeared.
        assertEquals(context.getString(toast), SessionTest.lastToast());
    }

    /** Opens the birth date picker and sets the date (month from 0). */
    private void pickBirthDate(int year, int month, int day) {
        selfcare.findViewById(R.id.date_picker_widget_container).performClick();
        AppDriver.settle(() -> false, 100);
        // The picker is found by its fragment tag "dialog1" after the tap and short settle have
        // shown it.
        DialogFragment picker = (DialogFragment) ((FragmentActivity) selfcare).getSupportFragmentManager().findFragmentByTag("dialog1");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(year, month, day);
        // Pressing the positive button hands the date to the screen, as a user confirming the
        // picker would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(() -> false, 100);
    }
}
