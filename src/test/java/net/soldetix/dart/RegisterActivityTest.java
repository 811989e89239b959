/*
 * Drives RegisterActivity through its phone and code fields against the server. send types a
 * number and taps send; code reads the last code the server put in its outbox; enterCode types a
 * code and confirms any dialog. The send and enterCode helpers return the dialog's second text
 * line, or null when no dialog opened.
 */
package net.soldetix.dart;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.nio.file.Files;
import java.util.List;

import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {
    private RegisterActivity register;

    private String send(String typed) throws Exception {
        // Each send builds a new activity, and the code helpers act on the latest one.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.editPhone)).setText(typed);
        register.findViewById(R.id.buttonSend).performClick();
        host.settle(200);
        return Host.dialog() == null ? null : text(Host.dialog()).split("\n")[1];
    }

    private String code() throws Exception {
        List<String> outbox = Files.readAllLines(host.server.outbox().toPath());
        // The code is the last space-separated word of the outbox's last line.
        return outbox.get(outbox.size() - 1).replaceAll(".* ", "");
    }

    private String enterCode(String code) throws Exception {
        ((EditText) register.findViewById(R.id.editCode)).setText(code);
        host.settle(50);
        AlertDialog dialog = (AlertDialog) Host.dialog();
        if (dialog == null) {
            return null;
        }
        String message = text(dialog).split("\n")[1];
        // Confirming closes the dialog, so the next attempt starts without it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(50);
        return message;
    }

    @Test
    public void aSubscriberRegistersWithTheCodeSentToThePhone() throws Exception {
        assertEquals(null, send("555-123-4567"));
        // The field is reformatted for display, while the server's outbox line starts with the
        // bare ten digits and sms.
        assertEquals("(555) 123-4567", ((EditText) register.findViewById(R.id.editPhone)).getText().toString());
        assertTrue(Files.readAllLines(host.server.outbox().toPath()).get(0).startsWith(MDN + " sms "));
        // The right code opens no dialog, ends with RESULT_OK and saves mdn and account 1001.
        assertEquals(null, enterCode(code()));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(MDN, Util.readSharedPref(app, "mdn", ""));
        assertEquals(1001L, Util.readSharedPref(app, "i_account", 0L));
    }

    @Test
    public void sendRefusesShortAndUnknownNumbersAndReportsAFailedServer() throws Exception {
        assertEquals(app.getString(R.string.register_send_bad_number), send("555 123"));
        // An unknown number gets not-found; with the server stopped, even a good number gets the
        // generic send error.
        assertEquals(app.getString(R.string.register_send_error_not_found), send("5550000000"));
        host.server.stop();
        assertEquals(app.getString(R.string.register_send_error), send(MDN));
    }

    @Test
    public void aWrongCodeIsRefusedAndMoreThanThreeAttemptsResetTheForm() throws Exception {
        send(MDN);
        // Four wrong codes each give the invalid-code message. The fifth exceeds the limit, clears
        // the phone field, disables the code field and leaves no mdn saved.
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getString(R.string.register_invalid_code), enterCode("000000"));
        }
        assertEquals(app.getString(R.string.register_attempts_exceeded), enterCode("000000"));
        assertEquals("", ((EditText) register.findViewById(R.id.editPhone)).getText().toString());
        assertFalse(register.findViewById(R.id.editCode).isEnabled());
        assertEquals("", Util.readSharedPref(app, "mdn", ""));
    }
}
