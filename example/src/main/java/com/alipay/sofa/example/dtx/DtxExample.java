package com.alipay.sofa.example.dtx;

import com.alipay.dtx.client.core.api.domain.BusinessActionContext;
import com.alipay.dtx.rpc.message.response.Response;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.RpcServer;
import com.alipay.sofa.dtx.account.point.FirstTccPointAction;
import com.alipay.sofa.dtx.account.point.SecondTccPointAction;
import com.alipay.sofa.dtx.account.saga.FirstSagaAction;
import com.alipay.sofa.dtx.account.saga.SecondSagaAction;
import com.alipay.sofa.dtx.account.tcc.PointNestAction;
import com.alipay.sofa.dtx.mockserver.MockStringSyncUserProcessor;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The transaction coordinator's part for 013's sample actions, which the coordinator (not rebuilt)
 * would call: a SAGA transfer (debit on the first database, credit on the second) and, when a step
 * fails, the compensations of the steps it reached; a TCC action's prepare, which prepares two
 * point actions in a nested transaction, then the second phase of the nested branches and of the
 * action; a request to the mock processor registered on a remoting server.
 */
public class DtxExample {

    private final ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
                                                             "dtx/account-demo.xml");

    private final JdbcTemplate                   first   = jdbc("firstDataSource");

    private final JdbcTemplate                   second  = jdbc("secondDataSource");

    private final JdbcTemplate                   point   = jdbc("pointDataSource");

    private final String                         from;

    private final String                         to;

    /** Opens the accounts: from on the first database, to on the second. */
    public DtxExample(String from, BigDecimal fromAmount, String to, BigDecimal toAmount) {
        this.from = from;
        this.to = to;
        first.update("insert into account (account_no, amount) values (?, ?)", from, fromAmount);
        second.update("insert into account (account_no, amount) values (?, ?)", to, toAmount);
    }

    private JdbcTemplate jdbc(String dataSource) {
        return new JdbcTemplate(context.getBean(dataSource, DataSource.class));
    }

    public String balances() {
        return from + "=" + balance(first, from) + " " + to + "=" + balance(second, to);
    }

    private static BigDecimal balance(JdbcTemplate db, String accountNo) {
        return db.queryForObject("select amount from account where account_no = ?",
            BigDecimal.class, accountNo);
    }

    /** SAGA transfer; creditParams go to the credit step (its throwException makes it fail). */
    public boolean transfer(String businessKey, BigDecimal amount, Map<String, Object> creditParams) {
        FirstSagaAction debit = context.getBean(FirstSagaAction.class);
        SecondSagaAction credit = context.getBean(SecondSagaAction.class);
        boolean debited = debit.amountMinus(businessKey, from, amount, null);
        if (debited && credit.amountAdd(businessKey, to, amount, creditParams)) {
            return true;
        }
        if (debited) {
            System.out.println("  compensate credit: " + credit.compensateAmountAdd(businessKey, to));
        }
        System.out.println("  compensate debit: " + debit.compensateAmountMinus(businessKey, from));
        return false;
    }

    /** TCC: prepare, then commit or roll back the nested branches and the action; the points left. */
    public List<Map<String, Object>> tcc(String txId, int points, boolean commit) throws Exception {
        PointNestAction nest = context.getBean(PointNestAction.class);
        FirstTccPointAction firstPoint = context.getBean(FirstTccPointAction.class);
        SecondTccPointAction secondPoint = context.getBean(SecondTccPointAction.class);
        System.out.println("  prepare: " + nest.preparePoint(new BusinessActionContext(txId), from, to, points));
        // the nested transaction's branches, as its store (the point database) holds them
        for (String nestedTxId : point.queryForList(
            "select distinct tx_id from account_point where tx_id like ?", String.class, txId + "-%")) {
            BusinessActionContext branch = new BusinessActionContext(nestedTxId);
            System.out.println("  " + (commit ? "commit " : "rollback ") + nestedTxId + ": "
                               + (commit ? firstPoint.commit(branch) && secondPoint.commit(branch)
                                   : firstPoint.rollback(branch) && secondPoint.rollback(branch)));
        }
        BusinessActionContext action = new BusinessActionContext(txId);
        System.out.println("  " + (commit ? "commit " : "rollback ") + txId + ": "
                           + (commit ? nest.commit(action) : nest.rollback(action)));
        return point.queryForList("select account_no, point from account_point where tx_id like ?",
            txId + "-%");
    }

    /** Registers 013's mock processor on a remoting server on loopback and sends it the request. */
    public static Response askMockProcessor(String request) throws Exception {
        RpcServer server = new RpcServer("127.0.0.1", 0);
        server.registerUserProcessor(new MockStringSyncUserProcessor());
        server.start();
        RpcClient client = new RpcClient();
        client.init();
        try {
            return (Response) client.invokeSync("127.0.0.1:" + server.port(), request, 3000);
        } finally {
            client.shutdown();
            server.stop();
        }
    }

    public void close() {
        context.close();
    }

    /** Arguments: from=balance to=balance amount (default A=100 B=10 30). */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            args = new String[] { "A=100", "B=10", "30" };
        }
        String[] from = args[0].split("="), to = args[1].split("=");
        BigDecimal amount = new BigDecimal(args[2]);
        DtxExample example = new DtxExample(from[0], new BigDecimal(from[1]), to[0],
            new BigDecimal(to[1]));
        System.out.println("accounts: " + example.balances());
        System.out.println("SAGA saga-1, transfer " + amount);
        System.out.println("  " + example.transfer("saga-1", amount, null) + ", "
                           + example.balances());
        // no more than the balance, so that the debit passes and the credit step fails
        BigDecimal failing = amount.min(balance(example.first, example.from));
        System.out.println("SAGA saga-2, transfer " + failing + ", the credit step fails");
        System.out.println("  " + example.transfer("saga-2", failing,
            Collections.<String, Object> singletonMap("throwException", true)) + ", "
                           + example.balances());
        BigDecimal overdraft = balance(example.first, example.from).add(BigDecimal.ONE);
        System.out.println("SAGA saga-3, transfer " + overdraft + " (overdraft)");
        System.out.println("  " + example.transfer("saga-3", overdraft, null) + ", "
                           + example.balances());
        System.out.println("TCC tcc-1, 5 points each, committed");
        System.out.println("  points: " + example.tcc("tcc-1", 5, true));
        System.out.println("TCC tcc-2, 7 points each, rolled back");
        System.out.println("  points: " + example.tcc("tcc-2", 7, false));
        System.out.println("mock processor answers success=" + askMockProcessor("register").isSuccess());
        example.close();
        // the nested action's thread pool keeps the JVM up for a minute otherwise
        System.exit(0);
    }
}
