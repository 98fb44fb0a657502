/*
 * Runs saga transfers and TCC calls against one DtxExample, built once with A holding 100 and B
 * holding 10 and closed after all tests, so balances carry from one call to the next.
 */
package com.alipay.sofa.example.dtx;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Through the example's coordinator part. */
public class DtxExampleTest {

    private static DtxExample example;

    @BeforeClass
    public static void start() {
        example = new DtxExample("A", new BigDecimal("100"), "B", new BigDecimal("10"));
    }

    @AfterClass
    public static void stop() {
        example.close();
    }

    @Test
    public void sagaTransferFailedCreditIsCompensatedAndOverdraftRefused() {
        assertTrue(example.transfer("t1", new BigDecimal("30"), null));
        // Transfer t1 of 30 moves A from 100 to 70 and B from 10 to 40, printed with two decimals.
        assertEquals("A=70.00 B=40.00", example.balances());
        assertFalse(example.transfer("t2", new BigDecimal("30"),
            Collections.<String, Object> singletonMap("throwException", true)));
        assertEquals("A=70.00 B=40.00", example.balances());
        // 71 is more than A's 70, so the transfer is refused and nothing moves.
        assertFalse(example.transfer("t3", new BigDecimal("71"), null));
        assertEquals("A=70.00 B=40.00", example.balances());
    }

    @Test
    public void nestedTccCommitKeepsPointsRollbackRemovesThemMockProcessorAnswers()
                                                                                  throws Exception {
        // A commit flag of true keeps two entries; false rolls back and leaves none.
        assertEquals(2, example.tcc("c1", 5, true).size());
        assertEquals(0, example.tcc("c2", 5, false).size());
        assertTrue(DtxExample.askMockProcessor("register").isSuccess());
    }
}
