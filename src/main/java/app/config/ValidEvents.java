package app.config;

import java.util.Currency;
import java.util.HashSet;
import java.util.Set;

/**
 * The ISO 4217 currency codes a transaction may carry.
 */
public class ValidEvents {
    /**
     * Filled once, at class load, with every currency code the runtime knows.
     */
    public static final Set<String> names = new HashSet<>();

    static {
        for (Currency currency : Currency.getAvailableCurrencies()) {
            names.add(currency.getCurrencyCode());
        }
    }
}
