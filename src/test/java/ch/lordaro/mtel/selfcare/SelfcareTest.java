/*
 * Drives the self-care screen end to end under Robolectric. Each test stores a session with Token,
 * walks the launcher and main screen into the self-care activity, triggers navigation drawer
 * items, and then checks views, toasts, started intents and the Backend's request log. Several
 * tests first edit the Backend's account JSON, so the screens load the changed data. The helpers
 * wait through AppDriver.settle with a condition and a limit, and tests assert its boolean result
 * where the wait has to succeed. The default account, its token and lastToast are shared with
 * SessionTest.
 */
package ch.lordaro.mtel.selfcare;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The self-care screen's drawer jobs (credit, top-up, bills, usage history, language, support, about, back) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class SelfcareTest {

    /**
     * A second account, found in the backend by this number; the credit test writes PREPAID_TOKEN
     * into that account's JSON so that a session stored with it is accepted.
     */
    private static final String PREPAID = "436509876543";
    private static final String PREPAID_TOKEN = "0c1d2e3f405162738495a6b7c8d9eaf0";

    private Context context;
    private Backend backend;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A fresh start and reset for every test gives new account data and an empty request log,
        // which matters because tests edit the account JSON and count requests.
        backend = Backend.start().reset();
        // Granted up front for the flows below that place a support call and write a downloaded
        // PDF.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signed in as msisdn: the launcher, the main screen, then its self-care tile, until the credit is shown. */
    private Activity openSelfcare(String msisdn, String token) {
        // The session has to be stored before the launcher runs, so the splash routes to
        // MainActivity instead of login.
        Token.storeTokenAndMSISDN(context, token, msisdn);
        // Launches the splash, takes the intent it starts within the limit, and launches that as
        // the main screen.
        Activity main = AppDriver.launch(AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000));
        main.findViewById(R.id.llMyServices_main).performClick();
        // The tile click only queues an intent, so it is launched here to get a live self-care
        // activity.
        Activity selfcare = AppDriver.launch(Shadows.shadowOf(main).getNextStartedActivity());
        TextView credit = selfcare.findViewById(R.id.tv_cr_credit);
        // Ends on either outcome: credit text filled, or any toast shown. The second case covers a
        // failed status load, where the credit stays empty and an error toast appears; lastToast
        // returns "" when no toast exists.
        AppDriver.settle(() -> credit.length() > 0 || !SessionTest.lastToast().isEmpty(), 5000);
        return selfcare;
    }

    /**
     * The seeded default account and its token from SessionTest.
     */
    private Activity openSelfcare() {
        return openSelfcare(SessionTest.MSISDN, SessionTest.SEED_TOKEN);
    }

    /** The last activity of this type started so far (the others started are dropped). */
    private static Intent lastStarted(Activity from, Class<? extends Activity> type) {
        // Drains every queued started intent and keeps the first one whose component class is
        // type; all later ones are discarded, so the queue is empty afterwards. Returns null when
        // none match.
        Intent found = null;
        for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (found == null && type.getName().equals(i.getComponent().getClassName())) found = i;
        }
        return found;
    }

    /**
     * Fires the menu item as if it were selected in the drawer, without opening the drawer.
     */
    private static void drawer(Activity selfcare, int item) {
        NavigationView nav = selfcare.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // A condition that is never true makes settle use up the whole limit, so this is a fixed
        // pause that lets the work the item starts run.
        AppDriver.settle(() -> false, 300);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole decor view, so toolbar views such as tvTitle_toolbar can be found too.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps a date widget and sets the date in the picker it opens. */
    private static void pickDate(Activity selfcare, int widget, int year, int month, int day) {
        selfcare.findViewById(widget).performClick();
        // Waits until the newest dialog is a DatePickerDialog that is showing, so an earlier
        // dialog is not used by mistake.
        AppDriver.settle(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing(), 2000);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so callers pass 1 to 12 and, for example, 4 becomes 3
        // (April).
        picker.updateDate(year, month - 1, day);
        // Pressing the positive button delivers the date to the widget's listener.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(() -> false, 100);
    }

    /** Taps the view and returns the text of the toast that follows. */
    private static String toastAfterTap(Activity selfcare, int id) {
        // The count is taken before the tap, so the wait ends only on a new toast and not on one
        // left over from before.
        int shown = ShadowToast.shownToastCount();
        selfcare.findViewById(id).performClick();
        AppDriver.settle(() -> ShadowToast.shownToastCount() > shown, 5000);
        return SessionTest.lastToast();
    }

    @Test
    public void creditShowsTheAccountAndItsUsageAndPrepaidLosesTheBillsItem() {
        Activity selfcare = openSelfcare();
        // The header shows the signed-in number and the credit formatted with two decimals and a
        // euro sign.
        assertEquals(SessionTest.MSISDN, text(selfcare, R.id.tv_cr_number));
        assertEquals("23.45€", text(selfcare, R.id.tv_cr_credit));
        assertEquals(View.VISIBLE, selfcare.findViewById(R.id.llLoyaltyHolder).getVisibility());
        assertEquals("5.00€", text(selfcare, R.id.tvLoyaltyCredit));
        // The status request carries the token and the default language code as path segments.
        assertTrue(backend.requests.contains("GET selfcare.example /selfcare/api/status/details/"
                + SessionTest.SEED_TOKEN + "/mtel"));

        LinearLayout items = selfcare.findViewById(R.id.ll_items_container);
        // One row per usage item of the default account.
        assertEquals(2, items.getChildCount());
        assertEquals("Minute u mreži", text(items.getChildAt(0), R.id.tv_description_xx));
        assertEquals("250 / 1000 min", text(items.getChildAt(0), R.id.tv_credit_xx));
        assertEquals("1.5 / 5 GB", text(items.getChildAt(1), R.id.tv_credit_xx));
        ProgressBar bar = items.getChildAt(0).findViewById(R.id.progressbar_xx);
        // The bar reaches its value later than the text, so the test waits until it equals the
        // row's current amount of 250.
        assertTrue(AppDriver.settle(() -> bar.getProgress() == 250, 3000));
        Menu menu = ((NavigationView) selfcare.findViewById(R.id.nav_view)).getMenu();
        // For the postpaid default account the bills item stays enabled; the prepaid account below
        // has it disabled.
        assertTrue(menu.findItem(R.id.nav_account).isEnabled());

        JsonObject prepaid = backend.accountByMsisdn(PREPAID);
        prepaid.addProperty("token", PREPAID_TOKEN);
        // amounts that are not numbers are shown as they came, with an empty bar
        JsonArray prepaidItems = prepaid.getAsJsonArray("items");
        // The copy is taken before max is changed below, so it keeps the original max.
        JsonObject unknown = prepaidItems.get(0).getAsJsonObject().deepCopy();
        unknown.addProperty("current", "n/a");
        prepaidItems.add(unknown);
        // With the copy added, the list has two rows: "40 / unlimited SMS" for the edited item and
        // "n/a / 100 SMS" for the copy that kept max 100.
        prepaidItems.get(0).getAsJsonObject().addProperty("max", "unlimited");
        selfcare = openSelfcare(PREPAID, PREPAID_TOKEN);
        assertEquals("7.10€", text(selfcare, R.id.tv_cr_credit));
        LinearLayout prepaidRows = selfcare.findViewById(R.id.ll_items_container);
        assertEquals(2, prepaidRows.getChildCount());
        assertEquals("40 / unlimited SMS", text(prepaidRows.getChildAt(0), R.id.tv_credit_xx));
        assertEquals("n/a / 100 SMS", text(prepaidRows.getChildAt(1), R.id.tv_credit_xx));
        // Fixed pause, so a bar animation would have had time to run before progress is checked.
        AppDriver.settle(() -> false, 1000);
        // A max that is not a number leaves the bar at 0.
        assertEquals(0, ((ProgressBar) prepaidRows.getChildAt(0).findViewById(R.id.progressbar_xx)).getProgress());
        // This account shows no loyalty block.
        assertEquals(View.GONE, selfcare.findViewById(R.id.llLoyaltyHolder).getVisibility());
        menu = ((NavigationView) selfcare.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_account).isEnabled());
    }

    @Test
    public void topUpOpensTheTopUpAppOrElseTheShopPage() {
        Activity selfcare = openSelfcare();
        drawer(selfcare, R.id.nav_addition);
        assertEquals(context.getString(R.string.title_addition_full), text(selfcare, R.id.tvTitle_toolbar));
        // With no top-up app installed, the button falls back to opening the shop page in a
        // browser.
        selfcare.findViewById(R.id.llBtnAddCredit).performClick();
        Intent shop = Shadows.shadowOf(selfcare).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://www.onlineaufladen.at/mtel-shop/produkt/mtelaustria", shop.getDataString());

        // Registers an activity with a MAIN/LAUNCHER filter under the top-up app's package in the
        // shadow package manager, so the app now looks installed.
        ComponentName app = new ComponentName("at.onlineaufladen.oaapp", "at.onlineaufladen.oaapp.Start");
        ShadowPackageManager packages = Shadows.shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(app, launcher);
        selfcare.findViewById(R.id.llBtnAddCredit).performClick();
        // The same button now starts that app's launcher component instead of the web page.
        assertEquals(app, Shadows.shadowOf(selfcare).getNextStartedActivity().getComponent());
    }

    @Test
    public void billsListThePeriodsDocumentsAndOpenTheDownloadedPdf() throws Exception {
        Activity selfcare = openSelfcare();
        drawer(selfcare, R.id.nav_account);
        // April to December has no documents on the server, so the request ends with the
        // empty-data toast.
        pickDate(selfcare, R.id.dp_widget_1, 2024, 4, 1);
        pickDate(selfcare, R.id.dp_widget_2, 2024, 12, 31);
        assertEquals(context.getString(R.string.toast_msg_EMPTY_DATA), toastAfterTap(selfcare, R.id.btn_prepare_ac));
        pickDate(selfcare, R.id.dp_widget_1, 2024, 1, 1);
        pickDate(selfcare, R.id.dp_widget_2, 2024, 3, 31);
        selfcare.findViewById(R.id.btn_prepare_ac).performClick();
        ListView list = selfcare.findViewById(R.id.lv_documents_ac);
        assertTrue(AppDriver.settle(() -> list.getCount() > 0, 5000));
        // Dates go into the path as dd.MM.yyyy, in the order start then end.
        assertTrue(backend.requests.contains("GET selfcare.example /selfcare/api/profile/documents/"
                + SessionTest.SEED_TOKEN + "/01.01.2024/31.03.2024"));
        assertEquals(3, list.getCount());
        View filter = selfcare.findViewById(R.id.ll_expandable_container_ac);
        // Once results are shown, the filter panel is collapsed; tapping the click holder opens it
        // again.
        assertEquals(View.GONE, filter.getVisibility());
        selfcare.findViewById(R.id.ll_click_holder_ac).performClick();
        assertEquals(View.VISIBLE, filter.getVisibility());

        // getCount reflects the adapter, but the rows must also be laid out as children before
        // they can be read.
        AppDriver.settle(() -> list.getChildCount() >= 3, 1000);
        assertEquals("Račun 02/2024", text(list.getChildAt(1), R.id.tv_lv_name_ac));
        assertEquals("29.02.2024", text(list.getChildAt(1), R.id.tv_lv_date_ac));
        // Position and id 1 select the second document, the February bill.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The PDF opens through a chooser that wraps the actual ACTION_VIEW intent in
        // EXTRA_INTENT.
        Intent chooser = AppDriver.nextStarted(selfcare, 5000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(view.getData().getPath());
        assertEquals("R202402.pdf", pdf.getName());
        // ISO-8859-1 maps every byte to one character, so binary PDF content can be searched as
        // text without decoding errors.
        String body = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(body.startsWith("%PDF-") && body.contains("02/2024 29.02.2024"));
    }

    @Test
    public void historyPagesNewestFirstThroughTheShortLastPage() {
        Activity selfcare = openSelfcare();
        drawer(selfcare, R.id.nav_history);
        // A whole month of history, returned in pages.
        pickDate(selfcare, R.id.dp_widget_1_hf, 2024, 3, 1);
        pickDate(selfcare, R.id.dp_widget_2_hf, 2024, 3, 31);
        selfcare.findViewById(R.id.btn_prepare_hf).performClick();
        ListView list = selfcare.findViewById(R.id.lv_history_hf);
        // The first page holds 100 records, and the newest record comes first.
        assertTrue(AppDriver.settle(() -> list.getCount() == 100 && list.getChildCount() > 0, 5000));
        View newest = list.getChildAt(0);
        assertEquals("31.03.2024", text(newest, R.id.tv_datum_date_row_his));
        assertEquals("17:46:00", text(newest, R.id.tv_datum_time_row_his));

        // scrolling to the last row loads the next page, 50 records long
        list.setSelection(99);
        assertTrue(AppDriver.settle(() -> list.getCount() == 150, 5000));
        list.setSelection(149);
        AppDriver.settle(() -> false, 500);
        // The last laid-out child is the last row after scrolling, which is the oldest record.
        View oldest = list.getChildAt(list.getChildCount() - 1);
        assertEquals("01.03.2024", text(oldest, R.id.tv_datum_date_row_his));
        assertEquals("00:13:00", text(oldest, R.id.tv_datum_time_row_his));
        assertEquals("436601000000", text(oldest, R.id.tv_broj_row_his));
        assertEquals("01:00 min", text(oldest, R.id.tv_cijena_row_his));
        assertEquals(context.getString(R.string.VOICE_MO), text(oldest, R.id.tv_vrsta_row_his));
        // Only two page requests were made, so reaching the end loads no further page.
        assertEquals(2, backend.requests.stream().filter(r -> r.endsWith("/history/page")).count());

        // asking again starts over with the first page
        selfcare.findViewById(R.id.ll_click_holder_hf).performClick();
        selfcare.findViewById(R.id.btn_prepare_hf).performClick();
        assertTrue(AppDriver.settle(() -> backend.requests.stream().filter(r -> r.endsWith("/history/page")).count() == 3, 5000));
        AppDriver.settle(() -> false, 500);
        // The list is replaced rather than extended: 100 rows, not 250.
        assertEquals(100, list.getCount());
    }

    @Test
    public void historyRowsWithoutActionOrWithOtherTimestampOrChargeStillShow() {
        // Gson's JsonParser reads the single-quoted JSON below in lenient mode; the three records
        // fall on one day in May.
        JsonArray history = backend.accountByToken(SessionTest.SEED_TOKEN).getAsJsonArray("history");
        history.add(JsonParser.parseString("{'timestamp': '2024-05-02 08:00:00', 'action': 'VOICE_MO',"
                + " 'callee': '436601000001', 'unitval': '12', 'unit': 'min', 'charged': '12'}"));
        history.add(JsonParser.parseString("{'timestamp': '2024-05-02 09:00:00',"
                + " 'callee': '436601000002', 'unitval': '1', 'unit': 'Euro', 'charged': '0.10'}"));
        // Uses a T between date and time instead of a space.
        history.add(JsonParser.parseString("{'timestamp': '2024-05-02T10:00:00', 'action': 'SMS_MO',"
                + " 'callee': '436601000003', 'unitval': '1', 'unit': 'Euro', 'charged': '0.10'}"));
        Activity selfcare = openSelfcare();
        drawer(selfcare, R.id.nav_history);
        pickDate(selfcare, R.id.dp_widget_1_hf, 2024, 5, 1);
        pickDate(selfcare, R.id.dp_widget_2_hf, 2024, 5, 31);
        selfcare.findViewById(R.id.btn_prepare_hf).performClick();
        ListView list = selfcare.findViewById(R.id.lv_history_hf);
        // Exactly three rows, so none of the odd records is dropped.
        assertTrue(AppDriver.settle(() -> list.getCount() == 3 && list.getChildCount() == 3, 5000));
        // Newest first: the 10:00 record leads. Its timestamp does not split into date and time,
        // so the whole string goes into the date field and the time field stays empty.
        assertEquals("2024-05-02T10:00:00", text(list.getChildAt(0), R.id.tv_datum_date_row_his));
        assertEquals("", text(list.getChildAt(0), R.id.tv_datum_time_row_his));
        // The record without an action still shows its number.
        assertEquals("436601000002", text(list.getChildAt(1), R.id.tv_broj_row_his));
        // Euro-unit records show the charged amount followed by "€".
        assertEquals("0.10 €", text(list.getChildAt(1), R.id.tv_cijena_row_his));
        assertEquals("12 min", text(list.getChildAt(2), R.id.tv_cijena_row_his));
        assertEquals("08:00:00", text(list.getChildAt(2), R.id.tv_datum_time_row_his));
    }

    @Test
    public void languageSwitchRestartsTheScreensAndIsSentWithTheStatusRequest() {
        Activity selfcare = openSelfcare();
        // The German item restarts the screen: the current activity finishes, and a new self-care
        // activity and a restart broadcast for the main screen follow.
        drawer(selfcare, R.id.tv_de_dcl);
        assertTrue(selfcare.isFinishing());
        Intent restart = lastStarted(selfcare, MSelfcareActivity.class);
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "ACTION_RESTART_MAIN_SCREEN".equals(i.getAction())));

        // Clears the log, so only the restarted screen's requests are checked below.
        backend.requests.clear();
        Activity german = AppDriver.launch(restart);
        LinearLayout items = german.findViewById(R.id.ll_items_container);
        assertTrue(AppDriver.settle(() -> items.getChildCount() == 2, 5000));
        // The language code in the status request has changed to de.
        assertTrue(backend.requests.contains("GET selfcare.example /selfcare/api/status/details/"
                + SessionTest.SEED_TOKEN + "/de"));
        assertEquals("Minuten im Netz", text(items.getChildAt(0), R.id.tv_description_xx));
        // Resources now resolve to German strings.
        assertEquals("Kontostand", german.getString(R.string.title_credit_full));
        assertEquals(german.getString(R.string.title_credit_full), text(german, R.id.tvTitle_toolbar));
        Menu menu = ((NavigationView) german.findViewById(R.id.nav_view)).getMenu();
        // The checked state of the language items follows the current language.
        assertTrue(menu.findItem(R.id.tv_de_dcl).isChecked());
        assertFalse(menu.findItem(R.id.tv_mtel_dcl).isChecked());

        // and back to the default language
        drawer(german, R.id.tv_mtel_dcl);
        // Switching back again restarts the screen, and MTelClient's static language returns to
        // the default code.
        Activity back = AppDriver.launch(lastStarted(german, MSelfcareActivity.class));
        assertEquals("mtel", MTelClient.getLanguage());
        // If the rows never appear, the ternary yields "" and the assertion fails instead of
        // reading a missing child.
        assertEquals("Minute u mreži", AppDriver.settle(() -> ((LinearLayout) back.findViewById(R.id.ll_items_container))
                .getChildCount() == 2, 5000) ? text(((LinearLayout) back.findViewById(R.id.ll_items_container))
                .getChildAt(0), R.id.tv_description_xx) : "");
    }

    @Test
    public void supportCallsAboutShowsItsDialogAndBackLeadsToTheMainScreen() {
        Activity selfcare = openSelfcare();
        drawer(selfcare, R.id.nav_support);
        // The support item places a call directly to the support number.
        Intent call = AppDriver.nextStarted(selfcare, 1000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+430000000000", call.getDataString());

        drawer(selfcare, R.id.nav_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog's own close button dismisses it.
        about.findViewById(R.id.btn_close_dialog_daa).performClick();
        assertFalse(about.isShowing());

        drawer(selfcare, R.id.nav_history);
        assertEquals(context.getString(R.string.title_history_full), text(selfcare, R.id.tvTitle_toolbar));
        DrawerLayout drawer = selfcare.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once for the back press below.
        drawer.openDrawer(GravityCompat.START, false);
        selfcare.onBackPressed(); // closes the drawer, whose animation does not run here
        assertFalse(selfcare.isFinishing());
        // With the drawer closed, back finishes the screen and starts MainActivity.
        drawer.closeDrawer(GravityCompat.START, false);
        selfcare.onBackPressed();
        assertTrue(selfcare.isFinishing());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(selfcare).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedTokenIsDroppedFromMemoryAndStore() {
        Activity selfcare = openSelfcare();
        backend.accountByToken(SessionTest.SEED_TOKEN).remove("token"); // the server ends the session
        drawer(selfcare, R.id.nav_history);
        // The token is rejected on the next request, which shows the invalid-token toast.
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_INVALID_TOKEN), toastAfterTap(selfcare, R.id.btn_prepare_hf));
        // After the rejection, both the in-memory token and the stored number are gone.
        assertNull(MTelClient.getTokenID());
        assertNull(Token.readMSISDN(context));

        drawer(selfcare, R.id.nav_account);
        selfcare.findViewById(R.id.btn_prepare_ac).performClick();
        // A later documents request still goes out, but without the rejected token in its path.
        assertTrue(AppDriver.settle(() -> backend.requests.stream().anyMatch(r -> r.contains("/documents/")), 5000));
        assertFalse(backend.requests.stream().anyMatch(r -> r.contains("/documents/" + SessionTest.SEED_TOKEN)));
    }

    @Test
    public void systemErrorInvalidPeriodAndDownloadErrorAreShown() {
        // Without a credit field the status load fails, which shows the system-error toast and
        // leaves the credit empty.
        backend.accountByToken(SessionTest.SEED_TOKEN).remove("credit");
        Activity selfcare = openSelfcare();
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_SYSTEM_ERROR), SessionTest.lastToast());
        assertEquals("", text(selfcare, R.id.tv_cr_credit));

        drawer(selfcare, R.id.nav_account);
        pickDate(selfcare, R.id.dp_widget_1, 2024, 3, 1);
        // An end date before the start date is refused locally with the invalid-period toast.
        pickDate(selfcare, R.id.dp_widget_2, 2024, 1, 1);
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_INVALID_PERIOD), toastAfterTap(selfcare, R.id.btn_prepare_ac));

        drawer(selfcare, R.id.nav_history);
        pickDate(selfcare, R.id.dp_widget_1_hf, 2024, 3, 10);
        pickDate(selfcare, R.id.dp_widget_2_hf, 2024, 3, 1);
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_INVALID_PERIOD), toastAfterTap(selfcare, R.id.btn_prepare_hf));

        // a document that the server no longer has
        drawer(selfcare, R.id.nav_account);
        // Only the start date changes here; the list below must still fill with documents.
        pickDate(selfcare, R.id.dp_widget_1, 2024, 1, 1);
        selfcare.findViewById(R.id.btn_prepare_ac).performClick();
        ListView list = selfcare.findViewById(R.id.lv_documents_ac);
        assertTrue(AppDriver.settle(() -> list.getChildCount() > 0, 5000));
        // Removing the documents after they were listed makes the download fail, which shows the
        // download-error toast.
        backend.accountByToken(SessionTest.SEED_TOKEN).remove("documents");
        int shown = ShadowToast.shownToastCount();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppDriver.settle(() -> ShadowToast.shownToastCount() > shown, 5000);
        assertEquals(context.getString(R.string.toast_msg_ERR_CODE_DOWNLOAD_ERROR), SessionTest.lastToast());
    }
}
