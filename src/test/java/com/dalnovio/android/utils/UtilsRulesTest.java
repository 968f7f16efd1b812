/*
 * Unit checks, without Robolectric, of the app's date, phone, email and padding helpers, using
 * inputs whose results can be checked by hand.
 */
package com.dalnovio.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsRulesTest {

    @Test
    public void datesConvertBetweenTheScreensPatterns() {
        assertEquals("2024.02.09", DateUtils.getDateConversion("2024-02-09", "yyyy.MM.dd"));
        assertEquals("20240209", DateUtils.getDateConversion("2024-02-09 10:00:00", "yyyyMMdd"));
        // Input that does not parse as a date comes back unchanged instead of throwing.
        assertEquals("not a date", DateUtils.getDateConversion("not a date", "dd"));
        // 2024 is a leap year, so February has 29 days against 28 in 2023.
        assertEquals(29, DateUtils.getMonthLastDay("2024-02"));
        assertEquals(28, DateUtils.getMonthLastDay("2023-02"));
        // 1 June 2024 was a Saturday
        assertEquals(6, DateUtils.getDayWeek("2024-06", true));
        assertEquals(6, DateUtils.getDayWeek("2024-06", false));
        // 1 September 2024 was a Sunday, so with false Sunday is 7 and Saturday is 6, which counts
        // the week from Monday.
        assertEquals(7, DateUtils.getDayWeek("2024-09", false));
    }

    @Test
    public void phoneAndEmailChecksAndMasks() {
        assertTrue(Validator.isMobile("13812345678"));
        // Ten digits fail, and so does eleven digits that start with 2.
        assertFalse(Validator.isMobile("1381234567"));
        assertFalse(Validator.isMobile("23812345678"));
        assertTrue(Validator.isEmail("a.b@example.com"));
        assertFalse(Validator.isEmail("a.b@"));
        // Keeps the first three and last four digits of an 11-digit number, and an empty string
        // stays empty.
        assertEquals("138****5678", Validator.hidePhone("13812345678"));
        assertEquals("", Validator.hidePhone(""));
        // Keeps at most two characters before the @, then three stars and the domain; a one-letter
        // name keeps its one letter.
        assertEquals("ab***@x.com", Validator.hideEmail("abcdef@x.com"));
        assertEquals("a***@x.com", Validator.hideEmail("a@x.com"));
        assertEquals("", Validator.hideEmail(""));
    }

    @Test
    public void one2TwoPadsToTwoDigits() {
        assertEquals("03", CommonUitl.one2Two(3));
        assertEquals("12", CommonUitl.one2Two(12));
        // A string of only spaces counts as empty.
        assertTrue(CommonUitl.isEmpty("  "));
    }
}
