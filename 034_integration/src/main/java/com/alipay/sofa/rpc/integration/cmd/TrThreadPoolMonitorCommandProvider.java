/*
 * Console commands that report on the TR thread pool: trcfg prints the executor's initial
 * settings, and tr repeatedly prints its status using options from the command line. Both first
 * ask ConsoleUtils to select an application and stop silently when none is chosen, and both print
 * a notice instead of output while the executor is null. Printing and option parsing come from
 * ExecutorMonitorCommandProvider.
 */
package com.alipay.sofa.rpc.integration.cmd;

import com.alipay.cloudengine.kernel.console.command.interpreter.CECommandInterpreter;
import com.alipay.cloudengine.kernel.console.command.utils.ConsoleUtils;
import com.alipay.cloudengine.kernel.management.cmd.ExecutorMonitorCommandProvider;
import com.alipay.cloudengine.kernel.spi.cmd.CmdDescriptrion;
import com.alipay.cloudengine.kernel.spi.cmd.CmdGroup;
import com.alipay.cloudengine.kernel.spi.cmd.ShortName;

import java.util.concurrent.ThreadPoolExecutor;

import joptsimple.OptionSet;

import org.eclipse.osgi.framework.console.CommandInterpreter;

public class TrThreadPoolMonitorCommandProvider extends ExecutorMonitorCommandProvider {

    /**
     * May be null at construction and set later through setTrExecutor; each command checks it at
     * call time.
     */
    ThreadPoolExecutor trExecutor;

    public TrThreadPoolMonitorCommandProvider(ThreadPoolExecutor trExecutor) {
        this.trExecutor = trExecutor;
    }

    /**
     * 设置TR线程池
     * @param trExecutor
     */
    public void setTrExecutor(ThreadPoolExecutor trExecutor) {
        this.trExecutor = trExecutor;
    }

    @ShortName(name = "trcfg")
    public void _trc(CommandInterpreter intp) {
        _trcfg(intp);
    }

    @CmdDescriptrion(des = "查看 TR 线程池初始化参数。", bnf = "[<app>]", group = CmdGroup.rpc)
    public void _trcfg(CommandInterpreter intp) {
        CECommandInterpreter ceIntp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceIntp);
        if (appName == null) {
            return;
        }

        if (trExecutor != null) {
            printJdkExecutorConfig(intp, trExecutor, "tr-threadpool");
        } else {
            ceIntp.println("TR 的线程池未初始化。");
        }
    }

    @CmdDescriptrion(des = "查看 TR 线程池状态。\n-i打印间隔时间(单位ms,default=1000)，-c打印次数(default=10)，-h标题出现间隔(default=10)，\n-t是否打印时间。", bnf = "[<app>] [<-i><num>] [<-c><num>] [<-h><num>] [<-t>]", group = CmdGroup.rpc)
    public void _tr(CommandInterpreter intp) {
        CECommandInterpreter ceIntp = (CECommandInterpreter) intp;
        String appName = ConsoleUtils.selectApp(ceIntp);
        if (appName == null) {
            return;
        }
        // Options are parsed before the null check; per the command description, -i 500 -c 4
        // prints four samples 500 ms apart.
        OptionSet optionSet = parserCommand(intp);
        if (trExecutor != null) {
            monitorJdkExecutorStatus(optionSet, ceIntp, trExecutor, jdkExecutorHeaders);
        } else {
            ceIntp.println("TR 的线程池未初始化。");
        }
    }
}
