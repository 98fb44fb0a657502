/*
 * Configures log4j from a file in the config directory under the classpath root, preferring
 * rpc-log4j.xml and falling back to rpc-log4j.properties. Either way, the loggingRoot and encoding
 * variables in the file text are substituted first: the XML path goes through subst and
 * OptionConverter, the properties path through VariableReplaceUtil. processLogRoot supplies
 * loggingRoot and, as a side effect, creates its rpc subdirectory, so each activation touches the
 * file system before log4j is configured.
 */
package com.alipay.sofa.rpc.integration.log;

import com.alipay.sofa.rpc.core.util.SofaConstants;
import com.alipay.sofa.rpc.integration.util.OptionConverter;
import com.alipay.sofa.rpc.integration.util.VariableReplaceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 日志配置
 */
@Deprecated
public class Log4jInitUtils {

    /**
     * 激活Log4j
     *
     * @throws IOException 读取配置文件异常
     */
    public static void activateLogger() throws IOException {
        // XML支持
        String home = Log4jInitUtils.class.getResource("/").getPath();
        String config = home + File.separator + "config" + File.separator;
        String log4j = config + "rpc-log4j.xml";
        File file = new File(log4j);
        // When neither file exists, the FileInputStream in the else branch throws
        // FileNotFoundException, which leaves activateLogger as an IOException.
        if (file.exists()) {
            DOMConfigurator domConf = new DOMConfigurator();

            InputStream in = new FileInputStream(file);
            Reader reader;
            try {
                // replaceVariables copies the whole stream into a String first, so the stream can
                // be closed in the finally before doConfigure reads the returned reader.
                reader = replaceVariables(in);
            } finally {
                in.close();
            }
            domConf.doConfigure(reader, LogManager.getLoggerRepository());
        } else {
            // properties支持
            log4j = config + "rpc-log4j.properties";
            Properties props = new Properties();
            InputStream propsIn = new FileInputStream(log4j);
            InputStream filtered;
            try {
                filtered = replaceVariablesProperty(propsIn);
            } finally {
                propsIn.close();
            }
            props.load(filtered);
            PropertyConfigurator.configure(props);
        }

    }

    /**
     * xml配置日志处理变量
     *
     * @param in InputStream
     * @return Reader 替换变量后的内容
     * @throws IOException IOException
     */
    public static Reader replaceVariables(InputStream in) throws IOException {
        String loggingRoot = Log4jInitUtils.processLogRoot();
        Properties sysProps = new Properties();
        sysProps.put("loggingRoot", loggingRoot);
        sysProps.put("encoding", SofaConstants.LOGGING_ENCODING);

        StringWriter writer = new StringWriter();
        // The file is always decoded as UTF-8; the encoding entry above is only a substitution
        // value and does not change how the file is read.
        IOUtils.copy(in, writer, "UTF-8");
        return new StringReader(subst(writer.toString(), sysProps));
    }

    /**
     * properties配置日志处理变量
     *
     * @param in InputStream
     * @return InputStream new InputStream
     * @throws IOException IOException
     */
    public static InputStream replaceVariablesProperty(InputStream in) throws IOException {
        // The context class loader is switched to this class's own loader for the duration of the
        // substitution and restored in the finally, even when evaluate throws, so the calling
        // thread leaves with the loader it came in with.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader bundleClassLoader = Log4jInitUtils.class.getClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(bundleClassLoader);
            String loggingRoot = Log4jInitUtils.processLogRoot();
            Map<String, String> sysProps = new HashMap<String, String>();
            sysProps.put("loggingRoot", loggingRoot);
            sysProps.put("encoding", SofaConstants.LOGGING_ENCODING);
            return VariableReplaceUtil.getInstance(loggingRoot + "/" + "rpc")
                .evaluate(sysProps, in);
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

    /**
     * 处理日志根目录
     *
     * @return 根目录
     */
    public static String processLogRoot() {
        // 设置变量值
        String loggingRoot = System.getProperty("logger.rootpath");
        // A missing or empty logger.rootpath falls back to user.home with backslashes turned into
        // slashes; for example, user.home C:\work gives loggingRoot C:/work/logs and creates
        // C:/work/logs/rpc.
        if (loggingRoot == null || "".equals(loggingRoot)) {
            loggingRoot = System.getProperty("user.home").replace("\\", "/");
        }
        loggingRoot += "/logs";

        File file = new File(loggingRoot + "/" + "rpc");
        if (!file.exists()) {
            file.mkdirs();
        }
        return loggingRoot;
    }

    /**
     * 对属性进行替换
     *
     * @param value 需要被替换的串
     * @param props 替换值
     * @return 替换后的值
     */
    public static String subst(final String value, final Properties props) {
        try {
            return OptionConverter.substVars(value, props);
        } catch (IllegalArgumentException e) {
            // If substitution throws IllegalArgumentException, a warning goes through log4j's
            // internal LogLog and the text is returned unchanged, so configuration still goes
            // ahead without substituted values.
            LogLog.warn("Could not perform variable substitution.", e);
            return value;
        }
    }
}
