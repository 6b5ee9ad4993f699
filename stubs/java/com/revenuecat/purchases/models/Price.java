// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a price, as an
// amount in millionths of the currency unit and that amount formatted for the user.
package com.revenuecat.purchases.models;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Price {
    private final String formatted;
    private final long amountMicros;
    private final String currencyCode;

    public Price(long amountMicros, String currencyCode) {
        this.amountMicros = amountMicros;
        this.currencyCode = currencyCode;
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        this.formatted = format.format(BigDecimal.valueOf(amountMicros, 6));
    }

    public String getFormatted() {
        return formatted;
    }

    public long getAmountMicros() {
        return amountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
