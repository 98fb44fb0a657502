/*
 * Reads the active profiles from one entry of a property map and then answers whether any profile
 * in a list is active. initSofaRuntimeEnv replaces the whole set on each call. Until it is called
 * the set is empty, so acceptsProfiles returns false.
 */
package com.alipay.sofa.runtime.ce.integration.environment;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The profiles the application activates with its setting "run_mode" (comma separated); with none,
 * only "default" is active.
 */
public class DefaultSofaEnvironment implements SofaEnvironment {
    public static final String ACTIVE_PROFILES_KEY = "run_mode";

    /**
     * Insertion order is kept and duplicates are dropped.
     */
    private final Set<String>  activeProfiles      = new LinkedHashSet<String>();

    @Override
    public void initSofaRuntimeEnv(Map<String, String> properties) {
        // Clearing first makes a second call replace the earlier profiles instead of merging with
        // them.
        activeProfiles.clear();
        String value = properties == null ? null : properties.get(ACTIVE_PROFILES_KEY);
        if (value != null) {
            // split treats the splitter as a regular expression. Tokens are trimmed and blank ones
            // skipped, so the tokens "dev", " ", " dev " leave only {dev}.
            for (String profile : value.split(SofaProfileConstants.SOFA_PROFILE_SPLITTER)) {
                if (profile.trim().length() > 0) {
                    activeProfiles.add(profile.trim());
                }
            }
        }
        // The default profile is used both when the key is missing and when every token was blank.
        if (activeProfiles.isEmpty()) {
            activeProfiles.add(SofaProfileConstants.SOFA_MODULE_DEFAULT_PROFILE_VALUE);
        }
    }

    @Override
    public boolean acceptsProfiles(String[] profiles) {
        // Requested names are trimmed and matched exactly and case-sensitively, so " dev" matches
        // "dev". An empty array returns false.
        for (String profile : profiles) {
            if (activeProfiles.contains(profile.trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getActivedSofaProfiles() {
        // Read-only view of the live set, so callers see later re-initialisation.
        return Collections.unmodifiableSet(activeProfiles);
    }
}
