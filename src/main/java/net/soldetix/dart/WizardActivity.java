/*
 * Shows one wizard step from the config: its title, its description, and a radio button for each
 * titled option. When Next is pressed, the chosen option goes to ActionHandler. The root wizard,
 * with id "*", hides the Previous button and on back closes the activities beneath it too, while
 * deeper steps close only themselves.
 */
package net.soldetix.dart;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.soldetix.dart.data.ConfigXml;
import net.soldetix.dart.data.Option;
import net.soldetix.dart.data.Wizard;
import net.soldetix.dart.util.SkyLog;

public class WizardActivity extends BaseActivity {
    private static final String TAG = "WizardActivity";

    public static final String EXTRA_ID = "net.soldetix.dart.wizardactivity.extra.ID";

    private String wizardId = null;

    private void loadWizard(String id) {
        ConfigXml xml = ConfigXml.getInstance(this);
        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        // Earlier buttons are removed before the lookup, so an unknown id leaves an empty group
        // after logging the error.
        radioGroup.removeAllViews();

        Wizard wizard = xml.getWizard(id);
        if (wizard == null) {
            SkyLog.e(TAG, "ERROR: WIZARD " + id + " NOT FOUND");
            return;
        }

        // Title and description are set only when non-empty, so otherwise the layout's own text
        // stays.
        if ((wizard.title != null) && (!wizard.title.isEmpty()))
            ((TextView)findViewById(R.id.text_title)).setText(wizard.title);

        if ((wizard.description != null) && (!wizard.description.isEmpty()))
            ((TextView)findViewById(R.id.text_description)).setText(wizard.description);

        for (int i = 0; i < wizard.options.size(); i++) {
            Option option = wizard.options.get(i);
            // Options without a title get no button.
            if ((option.title == null) || (option.title.isEmpty()))
                continue;
            RadioButton radioButton = new RadioButton(this);
            // Macros in the title are expanded first, and the result is rendered as HTML.
            radioButton.setText(Html.fromHtml(ActionHandler.expandMacros(this, option.title)));
            // The tag carries the option so onClickNext can read it back from the checked button.
            radioButton.setTag(option);
            radioButton.setTextAppearance(this, R.style.WizardOptionTitle);
            radioGroup.addView(radioButton);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        // Defaults to the root id "*" when the intent carries no id.
        wizardId = "*";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String tempId = bundle.getString(EXTRA_ID);
            if (tempId != null)
                wizardId = tempId;
        }

        if (!wizardId.equals("*"))
            findViewById(R.id.buttonPrevious).setVisibility(View.VISIBLE);

        loadWizard(wizardId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finishAffinity closes this activity and those beneath it in the task with the same
            // affinity.
            if (wizardId.equals("*"))
                finishAffinity();
            else
                finish();
        }
        return false;
    }

    public void onClickNext(View v) {
        Option nextOption = null;

        RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup);
        for (int i = 0, n = radioGroup.getChildCount(); i < n; i++) {
            RadioButton radioButton = (RadioButton)radioGroup.getChildAt(i);
            if (radioButton.isChecked()) {
                nextOption = (Option)radioButton.getTag();
                break;
            }
        }

        // With no option checked, Next does nothing; otherwise the option's title, x and next
        // values go to ActionHandler.handleAction.
        if (nextOption != null)
            ActionHandler.handleAction(this, nextOption.title, nextOption.x, nextOption.next);
    }

    public void onClickPrevious(View v) {
        finish();
    }
}
