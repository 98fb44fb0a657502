/*
 * Compiles the rule text once under a whitelist that allows only variables, constants, operators,
 * lists, negation and the ternary, then runs it for each value with the value bound as a variable.
 * Setting a new rule drops the compiled script, so the next validation compiles the new text.
 */
package com.alipay.openmeta.common;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.util.Arrays;
import java.util.Collections;

import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.BooleanExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.ListExpression;
import org.codehaus.groovy.ast.expr.NotExpression;
import org.codehaus.groovy.ast.expr.TernaryExpression;
import org.codehaus.groovy.ast.expr.UnaryMinusExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;

/**
 * A field rule written in Groovy, bound from the registry's JSON rules as {"fieldName": ..., "rule": ...}. The rule
 * sees the field's value as "value" and passes it when it evaluates to true. A rule is one expression of operators on
 * the value and constants: it may call no method, make no object and import nothing.
 */
public class GroovyFieldValidator extends AbstractSingleFieldValidator {

    private String rule;

    private Script script;

    public GroovyFieldValidator() {
        // The field name starts null, so match rejects every field until a name is set.
        super(null);
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
        this.script = null;
    }

    /**
     * Synchronized because the single cached Script is shared and its binding is replaced on each
     * call, so two threads at once would run with each other's value.
     */
    @Override
    public synchronized boolean validate(Object value) {
        if (script == null) {
            // A rule that breaks the whitelist or does not parse fails here, on the first
            // validation, not when it is set.
            script = new GroovyShell(rulesOnly()).parse(rule);
        }
        Binding binding = new Binding();
        binding.setVariable("value", value);
        script.setBinding(binding);
        // Only Boolean true passes, because Groovy truth is not applied; a rule yielding null, 1
        // or a non-empty string fails.
        return Boolean.TRUE.equals(script.run());
    }

    private static CompilerConfiguration rulesOnly() {
        SecureASTCustomizer secure = new SecureASTCustomizer();
        secure.setMethodDefinitionAllowed(false);
        secure.setClosuresAllowed(false);
        secure.setPackageAllowed(false);
        secure.setIndirectImportCheckEnabled(true);
        secure.setAllowedImports(Collections.<String> emptyList());
        secure.setAllowedStarImports(Collections.<String> emptyList());
        secure.setAllowedStaticImports(Collections.<String> emptyList());
        secure.setAllowedStaticStarImports(Collections.<String> emptyList());
        secure.setAllowedStatements(Arrays.asList(BlockStatement.class, ExpressionStatement.class,
            ReturnStatement.class));
        // An expression such as value >= 0 && value <= 100, or value in ['A', 'B'], is allowed,
        // whereas value.size() is a method call and is rejected.
        secure.setAllowedExpressions(Arrays.asList(VariableExpression.class, ConstantExpression.class,
            BinaryExpression.class, BooleanExpression.class, NotExpression.class, TernaryExpression.class,
            UnaryMinusExpression.class, ListExpression.class));
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.addCompilationCustomizers(secure);
        return configuration;
    }
}
