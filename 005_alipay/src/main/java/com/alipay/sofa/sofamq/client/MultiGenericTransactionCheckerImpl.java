/*
 * Routes transaction check-backs by topic to generic checkers, each of which expects a typed
 * payload. Registration stores two entries for a topic: the checker, and a decoder for the
 * checker's payload class built with the given schema provider. check looks both up by the
 * message's topic and passes the checker a GenericMessageImpl wrapping the message and that
 * decoder. Both maps are concurrent, so registration can run alongside checks, and registering a
 * topic again replaces both entries.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.codec.SpecificDecoder;
import com.alipay.sofa.sofamq.client.schema.SchemaProvider;

import io.openmessaging.api.Message;
import io.openmessaging.api.transaction.GenericLocalTransactionChecker;
import io.openmessaging.api.transaction.LocalTransactionChecker;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands each check-back, decoded into the checker's payload class, to the generic checker registered for the
 * message's topic; a topic without one stays unknown.
 */
public class MultiGenericTransactionCheckerImpl implements LocalTransactionChecker {

    private final ConcurrentMap<String, GenericLocalTransactionChecker<?>> checkers = new ConcurrentHashMap<String, GenericLocalTransactionChecker<?>>();

    private final ConcurrentMap<String, SpecificDecoder<?>>                decoders = new ConcurrentHashMap<String, SpecificDecoder<?>>();

    public <T> void registerGenericTransactionChecker(String topic, GenericLocalTransactionChecker<T> checker,
                                                      SchemaProvider schemaProvider) {
        // The decoder is stored before the checker, so a concurrent check that already sees this
        // topic's checker also finds a decoder.
        decoders.put(topic, new SpecificDecoder<T>(checker.payloadClass(), schemaProvider));
        checkers.put(topic, checker);
    }

    public boolean isTransactionCheckerRegistered(String topic) {
        return checkers.containsKey(topic);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public TransactionStatus check(Message msg) {
        // A raw type is used because each stored checker has its own payload type, and a
        // wildcard-typed checker could not be handed the wrapped message.
        GenericLocalTransactionChecker checker = checkers.get(msg.getTopic());
        if (checker == null) {
            // A topic with no registered checker is answered with Unknow, so no commit or rollback
            // is decided here.
            return TransactionStatus.Unknow;
        }
        return checker.check(new GenericMessageImpl(msg, decoders.get(msg.getTopic())));
    }
}
