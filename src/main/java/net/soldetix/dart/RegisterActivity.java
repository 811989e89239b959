/*
 * Runs a two-step phone number registration. onClickSend checks for a 10-digit number and asks
 * SenderService.doVerify to send a code by SMS or otherwise. A 200 reply stores the code,
 * i_account, vmdn and hotspot flag and enables step two. onClickVerify runs from the button or
 * automatically at six typed characters. It compares the entry with the stored code within a try
 * limit, and on a match saves i_account, sets the device number and returns RESULT_OK. State is
 * saved in onDestroy and restored in onCreate, so registration can resume at step two.
 */
package net.soldetix.dart;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import net.soldetix.dart.platform.DeviceUtil;
import net.soldetix.dart.server.SenderService;
import net.soldetix.dart.util.MdnWatcher;
import net.soldetix.dart.util.SkyLog;
import net.soldetix.dart.util.Util;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    /**
     * Preference keys for a registration in progress; all of them are removed after a successful
     * verification.
     */
    private static final String mdnPref = "Register.mdn";
    private static final String vmdnPref = "Register.vmdn";
    private static final String iAccountPref = "Register.i_account";
    private static final String codePref = "Register.code";
    private static final String attemptsPref = "Register.attempts";
    private static final String hotspotPref = "Register.hotspot";

    /**
     * Text of the phone field, saved so the field can be refilled when the activity returns.
     */
    private String tmdn;
    private String vmdn;
    private long i_account = 0;
    private String code;
    /**
     * Number of verification tries against the current code; each new code from the server resets
     * it to 0.
     */
    private int attempts = 0;
    /**
     * Taken from the server reply; it selects the email wording instead of the SMS wording for
     * step two.
     */
    private boolean hotspot = false;

    private EditText editPhone;
    private Button buttonSend;
    private TextView labelTwo;
    private TextView textTwo;
    private RadioButton radioSms;
    private EditText editCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        tmdn = Util.readSharedPref(this, mdnPref, null);
        vmdn = Util.readSharedPref(this, vmdnPref, null);
        i_account = Util.readSharedPref(this, iAccountPref, 0L);
        code = Util.readSharedPref(this, codePref, null);
        attempts = Util.readSharedPref(this, attemptsPref, 0);
        hotspot = Util.readSharedPref(this, hotspotPref, Boolean.FALSE);

        radioSms = (RadioButton) findViewById(R.id.radioSms);

        editPhone = (EditText) findViewById(R.id.editPhone);
        editPhone.setText(tmdn);
        editPhone.addTextChangedListener(new MdnWatcher());

        buttonSend = (Button) findViewById(R.id.buttonSend);

        labelTwo = (TextView) findViewById(R.id.labelTwo);
        textTwo = (TextView) findViewById(R.id.textTwo);

        editCode = (EditText) findViewById(R.id.editCode);
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Verify automatically once a full 6-digit code is entered
                if (editCode.getText().toString().length() == 6) {
                    // Each automatic call counts as an attempt, the same as pressing the button.
                    onClickVerify(editCode);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Resumes at step two only with a saved vmdn, i_account and code and no more than three
        // tries used, the same limit onClickVerify enforces.
        if (vmdn != null && !vmdn.isEmpty() && i_account != 0 && code != null && !code.isEmpty() && attempts <= 3) {
            enableStep2();
        }
    }

    @Override
    protected void onDestroy() {
        // Saves the phone text and the registration state on every destroy, including one caused
        // by a configuration change, so onCreate can restore them.
        tmdn = editPhone.getText().toString();
        Util.writeSharedPref(this, mdnPref, tmdn);
        Util.writeSharedPref(this, vmdnPref, vmdn);
        Util.writeSharedPref(this, iAccountPref, i_account);
        Util.writeSharedPref(this, codePref, code);
        Util.writeSharedPref(this, attemptsPref, attempts);
        Util.writeSharedPref(this, hotspotPref, hotspot);

        super.onDestroy();
    }

    /**
     * Enables the code label, text and field, choosing email or SMS instructions from hotspot. If
     * the code field is not already focused, it forces the soft keyboard open and moves focus
     * there.
     */
    private void enableStep2() {
        labelTwo.setEnabled(true);
        labelTwo.setTextColor(getResources().getColor(R.color.progress));
        textTwo.setText(hotspot ? R.string.register_two_email_text : R.string.register_two_sms_text);
        textTwo.setEnabled(true);

        editCode.setEnabled(true);
        if (!editCode.hasFocus()) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(editCode.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            editCode.requestFocus();
        }
    }

    public void onClickSend(View view) {
        tmdn = editPhone.getText().toString();
        // All non-digits are stripped before the length check. For example, "(555) 010-2345" gives
        // 10 digits and passes, while a number with a leading country code gives 11 and fails.
        final String mdn = tmdn.replaceAll("[^\\d]", "");
        if (mdn.length() != 10) {
            (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.error_title)
                    .setMessage(getString(R.string.register_send_bad_number))
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            return;
        }

        final boolean useSms = radioSms.isChecked();

        // The inputs stay disabled until a final result arrives.
        editPhone.setEnabled(false);
        buttonSend.setEnabled(false);

        // The receiver has a null handler and may be called off the main thread, so all UI work
        // below is posted with runOnUiThread.
        SenderService.doVerify(this, mdn, useSms, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Code 100 is not treated as final: the method returns without re-enabling the
                // inputs and waits for a later result.
                if (resultCode == 100) {
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        editPhone.setEnabled(true);
                        buttonSend.setEnabled(true);

                        // 404 and any code other than 200 show error dialogs, and 404 gets its own
                        // message.
                        if (resultCode == 404) {
                            (new android.support.v7.app.AlertDialog.Builder(RegisterActivity.this))
                                    .setTitle(R.string.error_title)
                                    .setMessage(getString(R.string.register_send_error_not_found))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                        } else if (resultCode == 200) {
                            try {
                                // The reply must hold code, i_account and hotspot, while vmdn is
                                // optional and becomes null when absent. If parsing fails partway,
                                // the fields assigned before the failure stay set and step two is
                                // not enabled.
                                final JSONObject jsonObject = new JSONObject(resultData.getString("json"));
                                final String code = (String) jsonObject.get("code");

                                SkyLog.e(TAG, "code received");

                                // The local code variable shadows the field, hence the qualified
                                // assignments. A fresh code also resets the attempt count.
                                RegisterActivity.this.code = code;
                                RegisterActivity.this.attempts = 0;
                                RegisterActivity.this.i_account = jsonObject.getLong("i_account");
                                RegisterActivity.this.vmdn = jsonObject.optString("vmdn", null);
                                RegisterActivity.this.hotspot = jsonObject.getBoolean("hotspot");

                                enableStep2();
                            } catch (Exception e) {
                                SkyLog.e(TAG, "EXCEPTION: ", e);
                            }
                        } else {
                            (new android.support.v7.app.AlertDialog.Builder(RegisterActivity.this))
                                    .setTitle(R.string.error_title)
                                    .setMessage(getString(R.string.register_send_error))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.OK,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns to step one after too many tries. The limit check runs before the increment, so
     * starting from 0, four entries are compared. The fifth call finds attempts at 4, clears all
     * state and both fields, disables step two and shows the limit message.
     */
    public void onClickVerify(View view) {
        if (attempts > 3) {
            tmdn = null;
            vmdn = null;
            i_account = 0;
            code = null;
            attempts = 0;

            editPhone.setText("");
            editCode.setText("");

            labelTwo.setEnabled(false);
            labelTwo.setTextColor(Color.GRAY);
            textTwo.setEnabled(false);
            editCode.setEnabled(false);

            (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.error_title)
                    .setMessage(getString(R.string.register_attempts_exceeded))
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            return;
        }

        // The try is counted before the comparison, so right and wrong entries each use one.
        ++attempts;
        final String code = editCode.getText().toString();
        // The entry is compared locally against the code received in the server reply.
        if (!this.code.equals(code)) {
            (new android.support.v7.app.AlertDialog.Builder(this))
                    .setTitle(R.string.error_title)
                    .setMessage(getString(R.string.register_invalid_code))
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            return;
        }

        // On a match, i_account is stored under SenderService's own key and vmdn becomes the
        // device number; then the temporary registration keys are removed.
        Util.writeSharedPref(RegisterActivity.this, SenderService.iAccountPref, i_account);
        new DeviceUtil(RegisterActivity.this).setMdn(vmdn);

        Util.removeSharedPref(this, mdnPref);
        Util.removeSharedPref(this, vmdnPref);
        Util.removeSharedPref(this, iAccountPref);
        Util.removeSharedPref(this, codePref);
        Util.removeSharedPref(this, attemptsPref);
        Util.removeSharedPref(this, hotspotPref);
        // Keeps onDestroy from saving the used code again.
        this.code = null;

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        // RESULT_OK with an empty intent tells the caller that registration finished.
        setResult(RESULT_OK, new Intent());
        finish();
    }
}
