/*
 * Checks a new Avro schema against earlier ones by turning a CompatibilityStrategy into an Avro
 * SchemaValidator. Transitive strategies compare against every given schema, plain ones only
 * against the latest, ALWAYS_COMPATIBLE accepts everything, and anything else rejects whenever an
 * earlier schema exists. Parse or validation failures are reported as false rather than thrown.
 */
package com.alipay.openmeta.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.apache.avro.SchemaValidationException;
import org.apache.avro.SchemaValidator;
import org.apache.avro.SchemaValidatorBuilder;

public class AvroSchemaCompatibilityCheck implements SchemaCompatibilityCheck {

    /**
     * Shared because neither validator keeps state between calls.
     */
    public static SchemaValidator ALWAYS_PASS = new AlwaysPassSchemaValidator();
    public static SchemaValidator NEVER_PASS = new NeverPassSchemaValidator();

    @Override
    public boolean isCompatible(Schema from, Schema to, CompatibilityStrategy strategy) {
        // A single earlier schema is wrapped in a one-element list so both overloads share one
        // path.
        return isCompatible(Collections.singletonList(from), to, strategy);
    }

    @Override
    public boolean isCompatible(List<Schema> from, Schema to, CompatibilityStrategy strategy) {
        try {
            SchemaValidator schemaValidator = createSchemaValidator(strategy);
            // Avro's latest-only validators compare against the first schema the iterable yields,
            // so callers should order the list newest first.
            schemaValidator.validate(to, from);
            return true;
        } catch (SchemaParseException e) {
            return false;
        } catch (SchemaValidationException e) {
            return false;
        }
    }

    @Override
    public SchemaType schemaType() {
        return SchemaType.AVRO;
    }

    /**
     * Maps each strategy to a direction and scope; e.g. BACKWARD becomes CAN_READ checked against
     * the latest only, while BACKWARD_TRANSITIVE checks against all. ALWAYS_INCOMPATIBLE reaches
     * the default branch. A null strategy throws NullPointerException from the switch.
     */
    public static SchemaValidator createSchemaValidator(CompatibilityStrategy compatibilityStrategy) {
        switch (compatibilityStrategy) {
            case BACKWARD_TRANSITIVE: return newValidator(Strategy.CAN_READ, false);
            case BACKWARD: return newValidator(Strategy.CAN_READ, true);
            case FORWARD_TRANSITIVE: return newValidator(Strategy.CAN_BE_READ, false);
            case FORWARD: return newValidator(Strategy.CAN_BE_READ, true);
            case FULL_TRANSITIVE: return newValidator(Strategy.MUTUAL_READ, false);
            case FULL: return newValidator(Strategy.MUTUAL_READ, true);
            case ALWAYS_COMPATIBLE: return ALWAYS_PASS;
            default: return NEVER_PASS;
        }
    }

    /**
     * Direction of reading: the new schema reads old data, old schemas read new data, or both.
     */
    enum Strategy {
        CAN_READ, CAN_BE_READ, MUTUAL_READ
    }

    public static SchemaValidator newValidator(Strategy strategy, boolean onlyLatest) {
        SchemaValidatorBuilder validatorBuilder = new SchemaValidatorBuilder();
        switch (strategy) {
            case CAN_READ:
                validatorBuilder = validatorBuilder.canReadStrategy();
                break;
            case CAN_BE_READ:
                validatorBuilder = validatorBuilder.canBeReadStrategy();
                break;
            case MUTUAL_READ:
                validatorBuilder = validatorBuilder.mutualReadStrategy();
                break;
            default:
                throw new IllegalArgumentException("");
        }
        // validateLatest compares against one schema; validateAll compares against every schema
        // supplied.
        return onlyLatest ? validatorBuilder.validateLatest() : validatorBuilder.validateAll();
    }

    /**
     * Accepts any schema without looking at the existing ones.
     */
    static class AlwaysPassSchemaValidator implements SchemaValidator {
        @Override
        public void validate(Schema toValidate, Iterable<Schema> existing) throws SchemaValidationException {
        }
    }

    static class NeverPassSchemaValidator implements SchemaValidator {
        @Override
        public void validate(Schema toValidate, Iterable<Schema> existing) throws SchemaValidationException {
            // Fails only when there is at least one existing schema, so a first schema of a
            // subject with an empty list still passes.
            Iterator iterator = existing.iterator();
            if (iterator.hasNext()) {
                Schema tmp = (Schema) iterator.next();
                throw new SchemaValidationException(tmp, toValidate);
            }
        }
    }
}
