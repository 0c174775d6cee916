/*
 * Decides whether a subscription offer is the plain monthly plan: the wanted base plan, no offer
 * id, one infinitely recurring monthly phase, a positive price and no installment plan.
 */
package com.ralsalia.taleweave;

import com.android.billingclient.api.ProductDetails;

final class MonthlyPlan {
    static boolean accepts(
        String wantedBasePlanId,
        String basePlanId,
        String offerId,
        int phaseCount,
        String billingPeriod,
        int recurrenceMode,
        long priceAmountMicros,
        boolean installmentPlan
    ) {
        return wantedBasePlanId.equals(basePlanId)
            && (offerId == null || offerId.isEmpty())
            && phaseCount == 1
            && "P1M".equals(billingPeriod)
            && recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING
            && priceAmountMicros > 0
            && !installmentPlan;
    }
}
