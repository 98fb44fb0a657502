/*
 * Checks identity end to end: an agent server, started once and named through a system property,
 * issues the consumer's token via IdentityAcquire. AuthVerification then judges each request by
 * the token it finds under the "auth_identity_token" request property.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.alipay.sofa.rpc.standin.IdentityAgentServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Identity: the consumer's token comes from the identity agent (stand-in), and the provider's verification
 * asks the same agent, admitting the agent's application and rejecting unknown or missing tokens.
 */
public class AuthVerificationTest {

    private static IdentityAgentServer agent;

    @BeforeClass
    public static void startAgent() throws Exception {
        agent = new IdentityAgentServer("caller-app", 3600).start();
        // The property is set before any test runs, so both the token fetch and the verification
        // reach this agent.
        System.setProperty("MIST_IDENTITY_HOST", agent.getAddress());
    }

    @AfterClass
    public static void stopAgent() {
        agent.stop();
        System.clearProperty("MIST_IDENTITY_HOST");
    }

    private static IdentifyResult identify(String token) {
        SofaRequest request = new SofaRequest();
        // A null token adds no property at all, which is how the missing-token case reaches the
        // verifier.
        if (token != null) {
            request.addRequestProp("auth_identity_token", token);
        }
        return AuthVerification.getInstance().identify(request);
    }

    @Test
    public void agentTokensAreVerified() {
        String token = IdentityAcquire.getInstance().getToken();
        assertNotNull(token);
        IdentifyResult result = identify(token);
        assertEquals(IdentifyStatusEnum.SUCCESS, result.getStatus());
        // The reported app name is the one the agent was started with, not anything the request
        // carries.
        assertEquals("caller-app", result.getAppName());

        assertEquals(IdentifyStatusEnum.REJECT, identify("forged").getStatus());
        assertEquals(IdentifyStatusEnum.REJECT, identify(null).getStatus());
    }
}
