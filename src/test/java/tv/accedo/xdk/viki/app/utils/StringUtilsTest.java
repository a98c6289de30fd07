/*
 * Pins the StringUtils helpers: H:MM:SS timestamps, rgba strings to ARGB ints, JSON parsing and
 * null-safe strings.
 */
package tv.accedo.xdk.viki.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void timestampsAreHoursMinutesSeconds() {
        assertEquals("0:00:00", StringUtils.getTimestamp(0));
        // Negative times show as zero.
        assertEquals("0:00:00", StringUtils.getTimestamp(-5000));
        // 59999 ms shows 59 s: part seconds are dropped.
        assertEquals("0:00:59", StringUtils.getTimestamp(59999));
        assertEquals("1:02:03", StringUtils.getTimestamp(3723000));
        // Hours do not wrap at 24: 90000000 ms is 25 h.
        assertEquals("25:00:00", StringUtils.getTimestamp(90000000));
    }

    @Test
    public void rgbaColoursJsonAndNulls() throws Exception {
        assertEquals(0xffe50914, StringUtils.getHex("rgba(229, 9, 20, 1)"));
        // Alpha 0.5 becomes 0x7f: 0.5 × 255 = 127.5, cut to 127.
        assertEquals(0x7f0a0b0c, StringUtils.getHex("rgba(10,11,12,0.5)"));
        assertEquals(0x00ffffff, StringUtils.getHex("rgba(255, 255, 255, 0)"));
        // The text "null" gives a null object, not an error.
        assertNull(StringUtils.jsonOrNull("null"));
        assertEquals(3, StringUtils.jsonOrNull("{\"a\": 3}").getInt("a"));
        assertEquals("", StringUtils.nonNull(null));
        assertEquals("x", StringUtils.nonNull("x"));
    }
}
