/*
 * Runs the Bono tab with the stub server's API switched off, checking the message shown when
 * registration gets no answer and the retry button on the ticket screen. Setup reuses
 * BonoJobsTest's helper for a fresh terminal. tearDown turns the API back on, so a test that fails
 * midway does not leave the shared server silent for later tests.
 */
package es.mimerio.android.ui.fragments;

import static es.mimerio.android.ui.fragments.BonoJobsTest.fill;
import static es.mimerio.android.ui.fragments.BonoJobsTest.findText;
import static es.mimerio.android.ui.fragments.BonoJobsTest.openPicker;
import static es.mimerio.android.ui.fragments.BonoJobsTest.pick;
import static es.mimerio.android.ui.fragments.BonoJobsTest.qr;
import static es.mimerio.android.ui.fragments.BonoJobsTest.shown;
import static es.mimerio.android.Waiting.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import es.mimerio.android.R;
import es.mimerio.android.application.AppPreferences;
import es.mimerio.android.ui.Main;
import es.mimerio.stubserver.StubServer;

/**
 * The Bono tab when the API gives no answer: the registration-failed message and the ticket's
 * retry button.
 */
@RunWith(RobolectricTestRunner.class)
public class BonoServerDownTest {

    private Context context;
    private long terminal;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        terminal = BonoJobsTest.showBonoTabOfNewTerminal(context);
    }

    @After
    public void tearDown() {
        StubServer.setApiAnswering(true);
    }

    @Test
    public void registeringWithoutAnAnswerShowsTheFailedMessage() {
        Main main = BonoJobsTest.startMain();
        View form = shown(main).getView();
        fill(form, "600112233");
        pick(openPicker(form), 1990, Calendar.MARCH, 5);
        form.findViewById(R.id.male).performClick();
        form.findViewById(R.id.bAccept).performClick();
        // Switched off only after the form is complete and ticked, so only the registration
        // request goes unanswered.
        StubServer.setApiAnswering(false);
        form.findViewById(R.id.bRegister).performClick();

        waitFor(() -> findText(main.getWindow().getDecorView(), "No hemos podido completar el registro"));
        // The progress dialog is closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppPreferences.isUserRegistered(context));
    }

    @Test
    public void failedTicketShowsRetryWhichAsksAgain() {
        // The bono user is created while the API still answers; only afterwards is it switched
        // off, so the ticket request is the one that fails.
        BonoJobsTest.registerOnServer(terminal);
        AppPreferences.setUserRegistered(context, true);
        StubServer.setApiAnswering(false);
        Main main = BonoJobsTest.startMain();
        waitFor(() -> shown(main).getView().findViewById(R.id.bRetry).getVisibility() == View.VISIBLE);

        // Turned back on before retry, so the second request gets a ticket and the QR becomes
        // visible.
        StubServer.setApiAnswering(true);
        shown(main).getView().findViewById(R.id.bRetry).performClick();
        waitFor(() -> qr(main).getVisibility() == View.VISIBLE);
    }
}
