/*
 * Checks MdnWatcher's phone-number formatting of an editable and DelimitedString's splitting on
 * bars.
 */
package net.soldetix.dart.util;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import net.soldetix.dart.data.DelimitedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MdnWatcherTest {
    private static String typed(String text) {
        Editable editable = new SpannableStringBuilder(text);
        new MdnWatcher().afterTextChanged(editable);
        return editable.toString();
    }

    @Test
    public void numbersAreFormattedUpToTenDigitsAndALeadingOneIsDropped() {
        assertEquals("(555) 12", typed("55512"));
        // Dots are dropped and only the first ten digits are kept, so 55512345678 becomes (555)
        // 123-4567; an eleven-digit number starting with 1 is expected to come out empty.
        assertEquals("(555) 123-4567", typed("555.123.45678"));
        assertEquals("", typed("15551234567"));
    }

    @Test
    public void delimitedStringsSplitOnBarsAndTrim() {
        // Pieces are trimmed; index 2, past the two names, reads as null, as do a negative index
        // and a null source.
        DelimitedString s = new DelimitedString(" A | B |");
        assertEquals("A", s.get(0));
        assertEquals("B", s.get(1));
        assertNull(s.get(2));
        assertNull(s.get(-1));
        assertNull(new DelimitedString(null).get(0));
    }
}
