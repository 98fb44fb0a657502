package com.alipay.sofa.runtime.ce.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A module's web fragment: sections that each start with a marker comment {@code <!-- NAME -->}
 * and hold the text contributed at that marker of the template.
 */
public class Fragment {
    private static final Pattern             MARKER        = Pattern.compile("<!--\\s*([A-Z_]+)\\s*-->");

    private final List<TemplateContribution> contributions = new ArrayList<TemplateContribution>();

    public void load(String fragment) {
        Matcher m = MARKER.matcher(fragment);
        String name = null;
        int start = 0;
        while (m.find()) {
            if (name != null) {
                contributions.add(new TemplateContribution(name, fragment.substring(start, m.start())
                    .trim()));
            }
            name = m.group(1);
            start = m.end();
        }
        if (name != null) {
            contributions.add(new TemplateContribution(name, fragment.substring(start).trim()));
        }
    }

    public List<TemplateContribution> getContributions() {
        return contributions;
    }
}
