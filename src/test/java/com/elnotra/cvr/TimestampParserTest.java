/*
 * Checks that TimestampParser reads and writes only the UTC seconds form ending in Z, and that it
 * rejects other forms with IllegalArgumentException.
 */
package com.elnotra.cvr;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class TimestampParserTest {

    @Test
    public void readsAndWritesOneIso8601Form() {
        assertEquals(1797490200000L, TimestampParser.parse("2026-12-17T06:50:00Z").getTimeInMillis());
        assertEquals("2026-12-17T06:50:00Z", TimestampParser.format(1797490200000L));
        // Written to the second below, so a written start reads back as that second.
        assertEquals("1970-01-01T00:00:00Z", TimestampParser.format(999));
        // The 999 ms are dropped on writing, so reading back gives the whole second.
        assertEquals(1797490200000L, TimestampParser.parse(TimestampParser.format(1797490200999L)).getTimeInMillis());
    }

    @Test
    public void rejectsOtherForms() {
        // A space separator, an offset, fractional seconds and month 13 must each throw.
        for (String other : new String[] {"2026-12-17 06:50:00", "2026-12-17T06:50:00+01:00",
                "2026-12-17T06:50:00.000Z", "2026-13-01T00:00:00Z", ""}) {
            try {
                TimestampParser.parse(other);
                fail(other);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
