/*
 * One-shot initializer that configures the VIP client singleton with the application name the
 * first time process runs.
 */
package com.alipay.zoneclient.listener;

import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.antvip.client.AntVipConfigure;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.util.StringUtils;

public class AntvipInitProcess {

    private static final Log LOGGER     = LogFactory.getLog(AntvipInitProcess.class);

    private static final AntvipInitProcess instance = new AntvipInitProcess();

    private AtomicBoolean           initialized = new AtomicBoolean(false);

    private AntvipInitProcess() {
    }

    public static AntvipInitProcess getInstance() {
        return instance;
    }

    public void process(String appName) {
        // compareAndSet lets only the first call do any work, even across threads, and later calls
        // with another name return at once. A blank name on that first call still uses up the
        // flag, so no later call initializes.
        if (initialized.compareAndSet(false, true)) {
            if(!StringUtils.hasText(appName)){
                LOGGER.e(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY);
                return;
            }
            try {
                AntVipClient4CE antVipClient = AntVipClient4CE.getInstance();
                AntVipConfigure config = new AntVipConfigure();
                config.setAppName(appName);
                antVipClient.init(config);
            } catch (Exception e) {
                LOGGER.w(AlipayLogCodes.WARN_ANTVIP_INIT_FAIL, new Object[] { e });
            }

            LOGGER.i(AlipayLogCodes.INFO_ANTVIP_INIT_SUCCESS, appName);
        }
    }

}
