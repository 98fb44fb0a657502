/*
 * Drives the security modes through SecurityInfoResource and reads the static mode fields of
 * SecurityUtils, which every test shares, so each test sets the security-mode property and clears
 * it in finally.
 */
package com.alipay.sofa.security;

import com.alipay.drm.client.DRMClient;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** A DRM push of the security info switches the modes, decryption after the delay. */
public class SecurityModeTest {
    @Test
    public void strictPushSwitchesEncryptionNowAndDecryptionLater() throws Exception {
        System.setProperty(SecurityUtils.SECURITY_MODE_KEY, "true");
        try {
            switchToStrict();
        } finally {
            System.clearProperty(SecurityUtils.SECURITY_MODE_KEY);
        }
    }

    @Test
    public void flexiblePushBeforeStrictDelayKeepsDecryptionFlexible() throws Exception {
        System.setProperty(SecurityUtils.SECURITY_MODE_KEY, "true");
        // Modes start at 0 so earlier tests cannot affect the result, and finally resets them
        // again.
        SecurityUtils.securityMode = SecurityUtils.encryptSecurityMode = 0;
        SecurityUtils.decryptSecurityMode = 0;
        try {
            SecurityInfoResource resource = new SecurityInfoResource("security-test");
            resource.setSecurityInfo("value:strict,flexibleSwitchInterval:100");
            resource.setSecurityInfo("value:flexible,flexibleSwitchInterval:100");
            // 400 ms is four times the 100 ms interval: the later flexible push must win, leaving
            // encryption and decryption at 2 even after the strict delay has passed.
            Thread.sleep(400);
            assertEquals(2, SecurityUtils.encryptSecurityMode);
            assertEquals(2, SecurityUtils.decryptSecurityMode);
        } finally {
            System.clearProperty(SecurityUtils.SECURITY_MODE_KEY);
            SecurityUtils.securityMode = SecurityUtils.encryptSecurityMode = 0;
        SecurityUtils.decryptSecurityMode = 0;
        }
    }

    private void switchToStrict() throws Exception {
        new SecurityInfoResource("security-test").init();
        DRMClient.getInstance().push("com.alipay.sofa.security.SecurityInfoResource",
            "securityInfo", "value:strict,flexibleSwitchInterval:200");
        // Encryption and the overall mode switch to strict at once, while decryption stays at 0
        // until the delay ends.
        assertEquals(1, SecurityUtils.securityMode);
        assertEquals(1, SecurityUtils.encryptSecurityMode);
        assertEquals(0, SecurityUtils.decryptSecurityMode);
        // Polls up to 100 times at 20 ms, about 2 s, for the switch delayed by 200 ms.
        for (int i = 0; i < 100 && SecurityUtils.decryptSecurityMode != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, SecurityUtils.decryptSecurityMode);
    }
}
