package com.alipay.sofa.runtime.ce.integration;

/**
 * Text a module adds to the web.xml template at the marker of the given name.
 */
public class TemplateContribution {
    private final String name;
    private final String text;

    public TemplateContribution(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
