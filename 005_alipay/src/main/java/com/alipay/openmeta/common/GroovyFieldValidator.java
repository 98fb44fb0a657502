package com.alipay.openmeta.common;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

/**
 * A field rule written in Groovy, bound from the registry's JSON rules as {"fieldName": ..., "rule": ...}. The rule
 * sees the field's value as "value" and passes it when it evaluates to true.
 */
public class GroovyFieldValidator extends AbstractSingleFieldValidator {

    private String rule;

    private Script script;

    public GroovyFieldValidator() {
        super(null);
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
        this.script = null;
    }

    @Override
    public synchronized boolean validate(Object value) {
        if (script == null) {
            script = new GroovyShell().parse(rule);
        }
        Binding binding = new Binding();
        binding.setVariable("value", value);
        script.setBinding(binding);
        return Boolean.TRUE.equals(script.run());
    }
}
