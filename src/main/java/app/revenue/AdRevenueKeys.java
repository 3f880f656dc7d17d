package app.revenue;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRevenueKeys {
        /**
         * Key "k" with index 3 gives "k.3".
         */
        public static String withIndex(String key, int index)
        {
                return key + "." + Integer.toString(index);
        }

        public static String joinKey(String key, String part)
        {
                return key + "." + part;
        }

        /**
         * Double.toString adds its own dot, so key "p", serial "s", index 2, price 1.5 gives
         * "p.s.2.1.5".
         */
        public static String buildPriceKey(String key, String serialId, int index, double price)
        {
                return key + "." + serialId + "." + Integer.toString(index) + "." + Double.toString(price);
        }

        public static String buildLabelledPriceKey(String key, String labelKey, int index, double price, String networkKey, String networkLabel)
        {
                return key + "." + labelKey + "." + Integer.toString(index) + "." + Double.toString(price) + "." + networkKey + "." + networkLabel;
        }

        /**
         * Keys by the network's own id field, e.g. "admob" with ad_unit_id "u1" gives
         * "ad_revenue.admob.u1". Unlisted networks, or a missing field (get throws JSONException),
         * keep the revenueHash form.
         */
        public static String buildAdRevenueKey(String nw, JSONObject data, String revenueHash){
                String adRevenueKey = "ad_revenue." + nw + "." + revenueHash;
                try{
                        switch (nw){
                                case "hyperbid":
                                        adRevenueKey = "ad_revenue." + nw + "." + data.get("adsource_id").toString();
                                        break;
                                case "admob":
                                        adRevenueKey = "ad_revenue." + nw + "." + data.get("ad_unit_id").toString();
                                        break;
                                case "topon":
                                        adRevenueKey = "ad_revenue." + nw + "." + data.get("adsource_id").toString();
                                        break;
                                case "ironsource":
                                        adRevenueKey = "ad_revenue." + nw + "." + data.get("auction_id").toString();
                                        break;
                                case "applovin":
                                        adRevenueKey = "ad_revenue." + nw + "." + data.get("ad_unit_id").toString();
                                        break;
                                default:
                                        break;
                        }
                }
                catch(JSONException e){
                        e.printStackTrace();
                }

                return adRevenueKey;
        }


        /**
         * Returns the name unchanged, so callers see exactly the network string they passed.
         */
        public static String normalizeNetwork(String nw) {
                return nw;
        }
}
