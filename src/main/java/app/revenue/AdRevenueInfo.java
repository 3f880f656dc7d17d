/*
 * Mutable holder for one ad revenue record's network, ad unit id, ad source id and validity flag,
 * all set and read through plain accessors. The validity flag is a Boolean object, so it stays
 * null until setValid is called.
 */
package app.revenue;

public class AdRevenueInfo {
    private String network;

    private String adUnitId;

    private String adSourceId;

    private Boolean valid;

    public String getNetwork() {
        return network;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public Boolean getValid() {
        return valid;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

}
