package com.alipay.sofa.runtime.ce.integration;

/**
 * A web.xml template: each contribution goes before its marker comment {@code <!-- NAME -->}, or
 * before {@code </web-app>} when the template has no such marker. Markers stay, so later
 * contributions of the same name follow earlier ones.
 */
public class Template {
    private final StringBuilder text;

    public Template(String text) {
        this.text = new StringBuilder(text);
    }

    public void update(TemplateContribution contribution) {
        String marker = "<!-- " + contribution.getName() + " -->";
        int at = text.indexOf(marker);
        if (at < 0) {
            at = text.lastIndexOf("</web-app>");
        }
        if (at < 0) {
            at = text.length();
        }
        text.insert(at, contribution.getText() + "\n");
    }

    public String getText() {
        return text.toString();
    }
}
