/*
 * Checks Date in one scenario: parsing and numeric construction give the same date, before is
 * strict in both directions, and addDay returns a new date while the original stays unchanged.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DateTest {

    // Правила дат, на которых стоит проверка лицензии и срок кэша исполнителей.
    @Test
    void rulesOfLicenceCheck() {
        Date parsed = new Date("2025-12-01", "yyyy-MM-dd");
        Date same = new Date(1, 12, 2025);
        Date later = new Date(31, 12, 2025);

        assertEquals("01.12.2025", parsed.toString());
        assertTrue(parsed.before(later));
        assertFalse(later.before(parsed));
        assertFalse(parsed.before(same));
        assertFalse(same.before(parsed));

        Date week = parsed.addDay(7);
        assertEquals("08.12.2025", week.toString());
        assertEquals("01.12.2025", parsed.toString());
        // Adding one day to 31.12.2025 rolls over both the month and the year.
        assertEquals("01.01.2026", later.addDay(1).toString());
    }
}
