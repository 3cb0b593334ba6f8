/*
 * Drives Main's Bono tab under Robolectric against the stub server, from the registration form
 * through to the QR ticket screen. Before each test, setUp gives the test a fresh random terminal
 * id and stores the preferences that make Main open on the Bono tab. Tests act through views and
 * dialogs, idle the main looper so posted work runs, and use waitFor to block until the server's
 * answers land. The static helpers here (startMain, shown, fill, openPicker, pick,
 * registerOnServer, findText) are also used by BonoServerDownTest.
 */
package es.mimerio.android.ui.fragments;

import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.model.Bono;
import es.mimerio.android.request.RegistroRequest;
import es.mimerio.android.request.queue.RequestManager;
import es.mimerio.android.ui.Main;
import es.mimerio.android.ui.TermsCondActivity;
import es.mimerio.stubserver.StubServer;

/**
 * The Bono tab of Main, run as a user runs it against the stub server: the registration form and
 * the QR ticket screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BonoJobsTest {

    /**
     * Used only to draw terminal ids, so its seed does not matter.
     */
    private static final Random RANDOM = new Random();

    private Context context;
    /** A terminal id no other run has used, so the stub server knows no bono user for it. */
    private long terminal;

    /**
     * Runs before each test, so no test sees another test's terminal or preferences.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        terminal = showBonoTabOfNewTerminal(context);
    }

    /** Starts the stub server and readies Main to open on its Bono tab; returns the terminal id. */
    static long showBonoTabOfNewTerminal(Context context) {
        // Called on every setup, so the server is up before Main sends its first request.
        StubServer.ensureStarted();
        // Ids fall in 1,000,000,000 to 1,999,999,999. For example, nextInt returning 42 gives
        // 1,000,000,042.
        long terminal = 1_000_000_000L + RANDOM.nextInt(1_000_000_000);
        AppPreferences.setTerminalId(context, terminal);
        AppPreferences.setAbonoEnabled(context, true);
        // Stored before any test builds Main, so the first screen Main shows is already the Bono
        // tab.
        AppPreferences.setLastTabSelected(context, 4); // map, scheme, fav, planner, bono
        return terminal;
    }

    @Test
    public void termsBoxEnablesRegisterAndItsLinkOpensTheTerms() {
        Main main = startMain();
        View form = shown(main).getView();
        View register = form.findViewById(R.id.bRegister);

        // Register starts disabled, and each click on the box toggles it, so two clicks leave it
        // disabled again.
        assertFalse(register.isEnabled());
        form.findViewById(R.id.bAccept).performClick();
        assertTrue(register.isEnabled());
        form.findViewById(R.id.bAccept).performClick();
        assertFalse(register.isEnabled());

        // The text beside the box starts TermsCondActivity, read back from Robolectric's record of
        // started activities.
        form.findViewById(R.id.tvAccept).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsCondActivity.class.getName(), started.getComponent().getClassName());
        // Building the terms activity from the very intent the form sent checks that it can start
        // with it.
        Robolectric.buildActivity(TermsCondActivity.class, started).setup();
    }

    @Test
    public void birthDateOpensAPickerEighteenYearsBackAndShowsThePickedDate() {
        View form = shown(startMain()).getView();
        TextView birthDate = form.findViewById(R.id.etBirthDate);

        DatePickerDialog picker = openPicker(form);
        // Only the year is checked: the picker opens 18 years back from the current one.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, picker.getDatePicker().getYear());
        // Calendar months are zero-based, so MARCH is 2 and shows as 03 in the day/month/year
        // text.
        pick(picker, 1990, Calendar.MARCH, 5);
        assertEquals("05/03/1990", birthDate.getText().toString());
    }

    @Test
    public void suggestionsPrefillTheFormFromTheOwnersData() {
        // Only the first account's name is an email address, and that one is the one expected in
        // the email field.
        shadowOf(AccountManager.get(context)).addAccount(new Account("ana.ruiz@example.com", "com.google"));
        shadowOf(AccountManager.get(context)).addAccount(new Account("not an address", "com.other"));
        // Registers OwnerProfile under the contacts authority, so the form's profile query gets
        // its fixed name and phone rows.
        Robolectric.buildContentProvider(OwnerProfile.class).create(ContactsContract.AUTHORITY);

        View form = shown(startMain()).getView();
        // Suggestions arrive asynchronously; a non-empty phone field is taken as the sign they are
        // in.
        waitFor(() -> text(form, R.id.etPhoneNumber).length() > 0);

        assertEquals("ana.ruiz@example.com", text(form, R.id.etEmail));
        assertEquals("Ana", text(form, R.id.etName));
        assertEquals("Ruiz", text(form, R.id.etSurname));
        // The suggested "0034 600 112 233" is expected as "+34600112233", with the leading 00
        // turned into + and the spaces dropped.
        assertEquals("+34600112233", text(form, R.id.etPhoneNumber));
    }

    @Test
    public void emptyFormPutsAnErrorOnEachFieldAndSendsNothing() {
        Main main = startMain();
        View form = shown(main).getView();
        // The box is ticked first so Register is enabled and the click reaches validation.
        form.findViewById(R.id.bAccept).performClick();
        form.findViewById(R.id.bRegister).performClick();

        // The gender choice reports its error on the female button, with its own message; each
        // text field gets the other message.
        for (int id : new int[] {R.id.etName, R.id.etSurname, R.id.etPhoneNumber, R.id.etEmail,
                R.id.etBirthDate, R.id.female}) {
            assertEquals(id == R.id.female ? "¡Tienes que elegir algo!" : "¡Tienes que poner algo!",
                    String.valueOf(((TextView) form.findViewById(id)).getError()));
        }
        // A ProgressDialog is what registering shows, so its absence means no request was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void phoneUnderNineDigitsWithoutSpacesIsRejected() {
        View form = shown(startMain()).getView();
        // Typed "600 11 22 3" has only 8 digits once spaces go, one short of nine.
        fill(form, "600 11 22 3");
        pick(openPicker(form), 1990, Calendar.MARCH, 5);
        form.findViewById(R.id.male).performClick();
        form.findViewById(R.id.bAccept).performClick();
        form.findViewById(R.id.bRegister).performClick();

        // Typed input loses its spaces: the field ends as "60011223".
        assertEquals("60011223", text(form, R.id.etPhoneNumber));
        assertEquals("Teléfono incorrecto", String.valueOf(((TextView) form.findViewById(R.id.etPhoneNumber)).getError()));
        // Every other field is filled, so only the phone is flagged.
        assertNull(((TextView) form.findViewById(R.id.etName)).getError());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void registeringStoresTheUserAndShowsTheTicket() {
        Main main = startMain();
        View form = shown(main).getView();
        fill(form, "600 11 22 33");
        pick(openPicker(form), 1990, Calendar.MARCH, 5);
        form.findViewById(R.id.female).performClick();
        form.findViewById(R.id.bAccept).performClick();
        form.findViewById(R.id.bRegister).performClick();
        // The progress dialog is up while the request is in flight.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The ticket screen, whose ticket the server gives only to a terminal with a bono user.
        waitFor(() -> shown(main) instanceof BonoFragment && qr(main).getVisibility() == View.VISIBLE);
        // Once the ticket shows, the progress dialog has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppPreferences.isUserRegistered(context));
        // Read straight from the preferences file by name, so the keys actually written are
        // checked, not just the AppPreferences getters.
        SharedPreferences prefs = context.getSharedPreferences("WUL4BUS", Context.MODE_PRIVATE);
        assertTrue(prefs.getInt("user_id", -1) > 0);
        // The defaults -1 and -2 differ, so this holds only if both keys were written, with the
        // same id.
        assertEquals(prefs.getInt("user_id", -1), prefs.getInt("bonoUserId", -2));
        // The phone is stored without spaces: "600 11 22 33" becomes "600112233".
        assertEquals("Ana|Ruiz|ana@example.com|600112233", prefs.getString("user_name", null) + "|"
                + prefs.getString("user_surname", null) + "|" + prefs.getString("user_email", null) + "|"
                + prefs.getString("user_phone", null));
    }

    @Test
    public void errorStatusShowsItsMessage() {
        Main main = startMain();
        View form = shown(main).getView();
        fill(form, "600112233");
        // Typed rather than picked: the request then sends no date and the server answers an error.
        ((TextView) form.findViewById(R.id.etBirthDate)).setText("05/03/1990");
        form.findViewById(R.id.male).performClick();
        form.findViewById(R.id.bAccept).performClick();
        form.findViewById(R.id.bRegister).performClick();

        // findText searches the whole window's view tree for the server's error message.
        waitFor(() -> findText(main.getWindow().getDecorView(), "Falta el campo birthdate"));
        assertFalse(AppPreferences.isUserRegistered(context));
        // On an error the form stays shown.
        assertTrue(shown(main) instanceof BonoRegistrationFragment);
    }

    @Test
    public void ticketScreenShowsTheLastTicketAtOnceThenDrawsANewOne() throws Exception {
        // The server must know a bono user for this terminal, or it would not hand out a ticket.
        registerOnServer(terminal);
        AppPreferences.setUserRegistered(context, true);
        // Stored last ticket with timestamp 1000 and signature abc, which the screen should draw
        // before any server answer.
        AppPreferences.setLastTicket(context, new Bono("1000", "abc"));

        // Only create() runs here, so a lifecycle callback can be registered before the Bono
        // fragment's view exists.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
        final AtomicReference<Drawable> first = new AtomicReference<>();
        // Passing true reports child fragments too, which BonoFragment is, inside
        // BonoSelectorFragment. compareAndSet keeps only the first QR drawable seen, the one drawn
        // from the stored ticket.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                            @NonNull View v, Bundle savedInstanceState) {
                        if (f instanceof BonoFragment) {
                            first.compareAndSet(null, ((ImageView) v.findViewById(R.id.ivQR)).getDrawable());
                        }
                    }
                }, true);
        // The rest of the lifecycle that setup() would run after create().
        Main main = controller.start().postCreate(null).resume().visible().get();

        waitFor(() -> shown(main) instanceof BonoFragment && qr(main).getVisibility() == View.VISIBLE);
        // QR text is terminal#timestamp#signature. With terminal 1,000,000,042 the stored ticket
        // decodes as "1000000042#1000#abc".
        assertEquals(terminal + "#1000#abc", decode(first.get()));
        Bono ticket = AppPreferences.getLastTicket(context);
        // The stored ticket has been replaced by the server's new one, whose QR is what the screen
        // now shows.
        assertNotEquals("1000", ticket.getTimeStamp());
        assertEquals(terminal + "#" + ticket.getTimeStamp() + "#" + ticket.getFirma(), decode(qr(main).getDrawable()));
    }

    @Test
    public void ticketStatusSixUnregistersAndShowsTheFormAgain() {
        AppPreferences.setUserRegistered(context, true); // but the server knows no user of this terminal
        Main main = startMain();

        // The ticket request gets status six for an unknown user, and the tab then clears the flag
        // and swaps back to the form.
        waitFor(() -> shown(main) instanceof BonoRegistrationFragment);
        assertFalse(AppPreferences.isUserRegistered(context));
    }

    @Test
    public void suggestedPhoneUnderNineDigitsWithoutSpacesIsKeptAsItIs() {
        // phone is static and shared by every test, so it is changed here and restored in finally.
        OwnerProfile.phone = "600 11 22 3";
        try {
            Robolectric.buildContentProvider(OwnerProfile.class).create(ContactsContract.AUTHORITY);
            View form = shown(startMain()).getView();
            waitFor(() -> text(form, R.id.etPhoneNumber).length() > 0);
            // Unlike typed input, a suggested short number keeps its spaces.
            assertEquals("600 11 22 3", text(form, R.id.etPhoneNumber));
        } finally {
            OwnerProfile.phone = "0034 600 112 233";
        }
    }

    @Test
    public void recreatedBonoTabHoldsOneScreen() {
        // recreate() tears down and rebuilds Main. The Bono tab's container must then hold a
        // single fragment view.
        Main main = Robolectric.buildActivity(Main.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) shown(main).getView().getParent()).getChildCount());
    }

    /** The new ticket's answer comes after its screen is gone. */
    @Test
    public void ticketArrivingAfterLeavingIsDropped() {
        registerOnServer(terminal);
        AppPreferences.setUserRegistered(context, true);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // Waits until the first ticket is drawn before asking for a new one.
        waitFor(() -> qr(controller.get()).getVisibility() == View.VISIBLE);
        ((BonoFragment) shown(controller.get())).notifyBonoConsumed();
        // The screen is destroyed right after the new ticket is asked for.
        controller.pause().stop().destroy();
        // There is no assertion: the test passes as long as the ticket's late reply is handled
        // while this waits, without an exception.
        registerOnServer(terminal); // answered after the ticket
    }

    @Test
    public void rotatingWhileRegisteringStillStoresTheUser() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        View form = shown(controller.get()).getView();
        fill(form, "600 11 22 33");
        pick(openPicker(form), 1990, Calendar.MARCH, 5);
        form.findViewById(R.id.female).performClick();
        form.findViewById(R.id.bAccept).performClick();
        form.findViewById(R.id.bRegister).performClick();
        // Recreated while the request is in flight. The user must still be stored even though the
        // form's fragment was replaced.
        controller.recreate();
        waitFor(() -> AppPreferences.isUserRegistered(context));
    }

    /** The owner's profile as the contacts provider gives it: a name row and a phone row. */
    public static class OwnerProfile extends ContentProvider {
        /**
         * Static so a test can change the phone row before the provider is built. This default is
         * the one the suggestion test expects.
         */
        static String phone = "0034 600 112 233";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {StructuredName.CONTENT_ITEM_TYPE, "Ana", "Ruiz", null});
            cursor.addRow(new Object[] {Phone.CONTENT_ITEM_TYPE, null, null, phone});
            return cursor;
        }

        /**
         * Returning true lets buildContentProvider finish. The write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    static Main startMain() {
        // setup() runs create through resume and visible; idling afterwards runs the work
        // fragments posted.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    /** The fragment the Bono tab shows. */
    static Fragment shown(Main main) {
        // Idles first so pending fragment transactions are committed before the lookup.
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The Bono tab is a BonoSelectorFragment whose child in tabContent is either the form
            // or the ticket screen.
            if (f instanceof BonoSelectorFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.tabContent);
            }
        }
        throw new AssertionError("no Bono tab");
    }

    static ImageView qr(Main main) {
        // Looks the QR image up in whichever screen the tab shows.
        return shown(main).getView().findViewById(R.id.ivQR);
    }

    /** Gives the terminal a bono user on the server, as the form's request does. */
    static void registerOnServer(long terminal) {
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        // Sends the form's request straight through the shared queue. The error listener is null,
        // so only a success reply sets reply and ends the wait. The date goes as "05031990", with
        // no separators.
        RequestManager.getInstance().add(new RegistroRequest(reply::set, null, terminal, "1",
                "Ana", "Ruiz", "ana@example.com", "600112233", "05031990", "female").buildRequest());
        waitFor(() -> reply.get() != null);
    }

    /**
     * Fills the four text fields with fixed values, with only the phone varying per test. Date,
     * gender and the terms box are left to the caller.
     */
    static void fill(View form, String phone) {
        ((TextView) form.findViewById(R.id.etName)).setText("Ana");
        ((TextView) form.findViewById(R.id.etSurname)).setText("Ruiz");
        ((TextView) form.findViewById(R.id.etEmail)).setText("ana@example.com");
        ((TextView) form.findViewById(R.id.etPhoneNumber)).setText(phone);
    }

    static DatePickerDialog openPicker(View form) {
        // Clicking the date field opens the picker, which is then the latest dialog Robolectric
        // recorded.
        form.findViewById(R.id.etBirthDate).performClick();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(DatePickerDialog picker, int year, int month, int day) {
        // The date reaches the form only through the positive button's listener; idling then runs
        // whatever that posted.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    static boolean findText(View view, String text) {
        // Depth-first search for a TextView whose text equals the string exactly. Buttons and edit
        // texts count, being TextViews.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String decode(Drawable drawable) throws Exception {
        // The cast throws unless the image holds a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are copied row by row with stride equal to the width, the layout
        // RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the code, unrotated, so it is read without
        // first locating it. The call throws if no code is found.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    private static void idle() {
        // Robolectric's main looper does not run queued tasks by itself; this runs all of them
        // now.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
