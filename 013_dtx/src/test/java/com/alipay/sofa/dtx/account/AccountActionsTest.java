/*
 * Integration tests over a Spring context from dtx/account-demo.xml that supplies two account
 * databases plus point and activity data sources. Setup seeds account A with 100 in the first
 * database and B with 10 in the second. Every test shares these rows, so each test's asserted
 * balances hold only because the other tests leave them at 100 and 10 again. The tests cover saga
 * debit and credit with retries and compensation, refused overdrafts and failing steps,
 * compensation that arrives before its forward step, and a nested TCC prepare.
 */
package com.alipay.sofa.dtx.account;

import com.alipay.dtx.client.core.api.domain.BusinessActionContext;
import com.alipay.dtx.runtime.RuntimeInstance;
import com.alipay.sofa.dtx.account.saga.FirstSagaAction;
import com.alipay.sofa.dtx.account.saga.SecondSagaAction;
import com.alipay.sofa.dtx.account.tcc.PointNestAction;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AccountActionsTest {

    /**
     * Created once for the class and closed in stop.
     */
    private static ClassPathXmlApplicationContext context;

    /**
     * Together with second, queries each account database directly to check balances independently
     * of the actions under test.
     */
    private static JdbcTemplate                   first;

    private static JdbcTemplate                   second;

    @BeforeClass
    public static void start() {
        context = new ClassPathXmlApplicationContext("dtx/account-demo.xml");
        first = new JdbcTemplate(context.getBean("firstDataSource", DataSource.class));
        second = new JdbcTemplate(context.getBean("secondDataSource", DataSource.class));
        first.update("insert into account (account_no, amount) values (?, ?)", "A", 100);
        second.update("insert into account (account_no, amount) values (?, ?)", "B", 10);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    private static int balance(JdbcTemplate db, String accountNo) {
        // intValueExact throws if the balance has a fraction or doesn't fit in an int, so such an
        // amount fails the test instead of being truncated.
        return db.queryForObject("select amount from account where account_no = ?",
            BigDecimal.class, accountNo).intValueExact();
    }

    @Test
    public void sagaTransferMovesAndCompensationRestores() {
        FirstSagaAction debit = context.getBean(FirstSagaAction.class);
        SecondSagaAction credit = context.getBean(SecondSagaAction.class);

        // Forward steps under business key t1 move A from 100 to 70 and B from 10 to 40.
        assertTrue(debit.amountMinus("t1", "A", new BigDecimal("30"), null));
        assertTrue(credit.amountAdd("t1", "B", new BigDecimal("30"), null));
        // a retry with the same business key changes nothing
        assertTrue(debit.amountMinus("t1", "A", new BigDecimal("30"), null));
        assertTrue(credit.amountAdd("t1", "B", new BigDecimal("30"), null));
        assertEquals(70, balance(first, "A"));
        assertEquals(40, balance(second, "B"));

        // Compensation runs in reverse order. The repeated debit compensation must change nothing,
        // since a second refund would bring A to 130 instead of 100.
        assertTrue(credit.compensateAmountAdd("t1", "B"));
        assertTrue(debit.compensateAmountMinus("t1", "A"));
        assertTrue(debit.compensateAmountMinus("t1", "A"));
        assertEquals(100, balance(first, "A"));
        assertEquals(10, balance(second, "B"));
    }

    @Test
    public void overdraftAndFailedStepsLeaveNoTrace() {
        FirstSagaAction debit = context.getBean(FirstSagaAction.class);
        SecondSagaAction credit = context.getBean(SecondSagaAction.class);

        // 1000 exceeds A's 100, so the debit is refused and, as the count check shows, no flow row
        // exists for t2.
        assertFalse(debit.amountMinus("t2", "A", new BigDecimal("1000"), null));
        // With throwException set in the extra map, the credit is expected to fail, returning
        // false and leaving B at 10.
        assertFalse(credit.amountAdd("t3", "B", new BigDecimal("5"),
            Collections.<String, Object> singletonMap("throwException", true)));
        assertEquals(0, (int) first.queryForObject(
            "select count(*) from account_transaction where business_key = ?", Integer.class, "t2"));
        assertEquals(10, balance(second, "B"));

        // a compensation that comes first is recorded, so the late forward step is refused
        assertTrue(debit.compensateAmountMinus("t4", "A"));
        assertFalse(debit.amountMinus("t4", "A", new BigDecimal("5"), null));
        assertEquals(100, balance(first, "A"));
    }

    @Test
    public void nestedTccPreparesBothPoints() throws Exception {
        PointNestAction nest = context.getBean(PointNestAction.class);
        DataSource activity = context.getBean("activityDataSource", DataSource.class);

        // Prepares 5 points each for A and B under parent transaction tx-1.
        assertTrue(nest.preparePoint(new BusinessActionContext("tx-1"), "A", "B", 5));

        JdbcTemplate point = new JdbcTemplate(context.getBean("pointDataSource", DataSource.class));
        List<String> txIds = point.queryForList(
            "select tx_id from account_point where account_no in ('A', 'B')", String.class);
        // Two rows that share one transaction id starting with "tx-1-", which shows that both
        // points were written under a nested transaction's id rather than tx-1 itself.
        assertEquals(2, txIds.size());
        assertTrue(txIds.get(0).startsWith("tx-1-"));
        assertEquals(txIds.get(0), txIds.get(1));
        // Identity check that the transaction store uses the activity data source and not an
        // account database.
        assertSame(activity, RuntimeInstance.getDtxStoreDataSource());
    }
}
