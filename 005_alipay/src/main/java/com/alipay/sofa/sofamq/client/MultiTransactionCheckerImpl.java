/*
 * Routes each transaction check-back to the checker registered for the message's topic, through a
 * concurrent map that can be updated while checks run. A topic without a checker is answered with
 * Unknow.
 */
package com.alipay.sofa.sofamq.client;

import io.openmessaging.api.Message;
import io.openmessaging.api.transaction.LocalTransactionChecker;
import io.openmessaging.api.transaction.TransactionStatus;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands each check-back to the checker registered for the message's topic; a topic without one stays unknown.
 */
public class MultiTransactionCheckerImpl implements LocalTransactionChecker {

    private final ConcurrentMap<String, LocalTransactionChecker> checkers = new ConcurrentHashMap<String, LocalTransactionChecker>();

    public void registerTransactionChecker(String topic, LocalTransactionChecker checker) {
        // A later registration for the same topic replaces the earlier checker.
        checkers.put(topic, checker);
    }

    public boolean isTransactionCheckerRegistered(String topic) {
        return checkers.containsKey(topic);
    }

    @Override
    public TransactionStatus check(Message msg) {
        LocalTransactionChecker checker = checkers.get(msg.getTopic());
        return checker == null ? TransactionStatus.Unknow : checker.check(msg);
    }
}
