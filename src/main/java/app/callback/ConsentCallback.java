/*
 * Interface for receiving a GDPR flag, a consent decision and consent strings.
 */
package app.callback;

import java.util.Map;

public interface ConsentCallback extends BaseCallback {
    void onConsent( boolean isPrivacyGDPR, boolean consent, Map<String, String> consentStrings);
}
