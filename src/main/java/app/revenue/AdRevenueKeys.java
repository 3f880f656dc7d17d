/*
 * Builds dot-separated string keys from event parts: an index or suffix, a purchase's product,
 * currency, quantity and price, or an ad network plus an id taken from its JSON payload. Every
 * method is static and concatenates its inputs unchanged, so any dots inside the parts stay in the
 * result.
 */
package app.revenue;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRevenueKeys {
        /**
         * Appends the index as a decimal suffix, e.g. key "purchase" with index 3 gives
         * "purchase.3".
         */
        public static String withIndex(String key, int index)
        {
                return key + "." + Integer.toString(index);
        }

        /**
         * Joins the same way as withIndex but with a text part, e.g. "a" and "b" give "a.b".
         */
        public static String joinKey(String key, String part)
        {
                return key + "." + part;
        }

        /**
         * Double.toString adds its own dot, so product "p", currency "s", quantity 2, price 1.5
         * gives "p.s.2.1.5".
         */
        public static String buildPriceKey(String productId, String currency, int quantity, double price)
        {
                return productId + "." + currency + "." + Integer.toString(quantity) + "." + Double.toString(price);
        }

        /**
         * Works like buildPriceKey with receipt and signature appended, e.g. product "p", currency
         * "s", quantity 2, price 1.5, receipt "r" and signature "g" give "p.s.2.1.5.r.g".
         */
        public static String buildLabelledPriceKey(String productId, String currency, int quantity, double price, String receipt, String signature)
        {
                return productId + "." + currency + "." + Integer.toString(quantity) + "." + Double.toString(price) + "." + receipt + "." + signature;
        }

        /**
         * Keys by the network's own id field, e.g. "admob" with ad_unit_id "u1" gives
         * "ad_revenue.admob.u1". Unlisted networks, or a missing field (get throws JSONException),
         * keep the session id form.
         */
        public static String buildAdRevenueKey(String network, JSONObject data, String sessionId){
                // Assigned before the try, so this session form is what gets returned when no case
                // overwrites it.
                String adRevenueKey = "ad_revenue." + network + "." + sessionId;
                try{
                        switch (network){
                                // hyperbid and topon both use adsource_id, admob and applovin use
                                // ad_unit_id, and ironsource is the only case using auction_id.
                                case "hyperbid":
                                        adRevenueKey = "ad_revenue." + network + "." + data.get("adsource_id").toString();
                                        break;
                                case "admob":
                                        adRevenueKey = "ad_revenue." + network + "." + data.get("ad_unit_id").toString();
                                        break;
                                case "topon":
                                        adRevenueKey = "ad_revenue." + network + "." + data.get("adsource_id").toString();
                                        break;
                                case "ironsource":
                                        adRevenueKey = "ad_revenue." + network + "." + data.get("auction_id").toString();
                                        break;
                                case "applovin":
                                        adRevenueKey = "ad_revenue." + network + "." + data.get("ad_unit_id").toString();
                                        break;
                                default:
                                        break;
                        }
                }
                catch(JSONException e){
                        // The exception is only printed, so callers get the session form with no
                        // sign that the lookup failed.
                        e.printStackTrace();
                }

                return adRevenueKey;
        }


        /**
         * A plain event is keyed by its name, unchanged.
         */
        public static String eventKey(String eventName) {
                return eventName;
        }
}
