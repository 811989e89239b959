/*
 * Reformats a text field into "(xxx) xxx-xxxx" after each edit by stripping non-digits and
 * rebuilding the text. For example, "5551234567" becomes "(555) 123-4567". Input that starts with
 * 1 clears the field, and digits beyond ten are dropped.
 */
package net.soldetix.dart.util;

import android.text.Editable;
import android.text.TextWatcher;

public class MdnWatcher implements TextWatcher
{
    private boolean recurse = false;
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (recurse)
            return;

        String text = s.toString().replaceAll("[^\\d]", "");
        String nums = "";
        for (int i=0; i<text.length(); i++) {
            if (nums.length() == 0 && text.charAt(i) == '1')
                break;
            if (nums.length() == 0)
                nums += "(";
            if (nums.length() == 4)
                nums += ") ";
            if (nums.length() == 9)
                nums += "-";
            if (nums.length() == 14) // full format "(xxx) xxx-xxxx"
                break;
            nums += text.charAt(i);
        }
        // Clearing and appending fire afterTextChanged again, and this flag makes that nested call
        // return at once.
        recurse = true;
        s.clear();
        s.append(nums);
        recurse = false;
    }
}
