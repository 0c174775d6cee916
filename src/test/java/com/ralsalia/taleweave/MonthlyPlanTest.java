/*
 * Checks MonthlyPlan.accepts with the expected plan id "monthly": one plain offer passes, and
 * changing any single argument of it makes it fail.
 */
package com.ralsalia.taleweave;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails.RecurrenceMode;

import org.junit.Test;

public class MonthlyPlanTest {
    /**
     * Fixes the expected plan id so each case varies only the offer's own fields.
     */
    private static boolean accepts(String base, String offer, int phases, String period, int mode, long micros, boolean installments) {
        return MonthlyPlan.accepts("monthly", base, offer, phases, period, mode, micros, installments);
    }

    @Test
    public void acceptsOnlyThePlainEndlessMonthlyBasePlan() {
        int endless = RecurrenceMode.INFINITE_RECURRING;
        assertTrue(accepts("monthly", null, 1, "P1M", endless, 5, false));
        // Null and empty offer ids both count as no offer; each line after this breaks one
        // condition: another base plan, an offer id, two phases, a yearly period, another
        // recurrence mode, a zero price or installments.
        assertTrue(accepts("monthly", "", 1, "P1M", endless, 5, false));
        assertFalse(accepts("yearly", null, 1, "P1M", endless, 5, false));
        assertFalse(accepts("monthly", "intro", 1, "P1M", endless, 5, false));
        assertFalse(accepts("monthly", null, 2, "P1M", endless, 5, false));
        assertFalse(accepts("monthly", null, 1, "P1Y", endless, 5, false));
        assertFalse(accepts("monthly", null, 1, "P1M", endless + 1, 5, false));
        assertFalse(accepts("monthly", null, 1, "P1M", endless, 0, false));
        assertFalse(accepts("monthly", null, 1, "P1M", endless, 5, true));
    }
}
