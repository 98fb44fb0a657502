/*
 * Supplies XFire Aegis mapping documents by reading each class's .aegis.xml file through the
 * application class loader's findLocalResource method, which is found by reflection. The
 * constructor resolves that method once per class loader into a static cache shared by all
 * instances. getDocument uses the cached method to locate the file, parses it with StAX into a
 * JDOM document, and keeps each parsed document per instance, keyed by class name.
 */
package com.alipay.sofa.rpc.remoting.ws.type;

import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.codehaus.xfire.aegis.XMLClassMetaInfoManager;
import org.codehaus.xfire.util.jdom.StaxBuilder;
import org.jdom.Document;

/**
 * 提供获取 .aegis.xml 描述文件的 <code>XMLClassMetaInfoManager</code> 实现 <br>
 * <p>
 * 通过业务 ClassLoader 的 <code>findLocalResource</code> 方法读取资源文件，并缓存解析后的文档
 * </p>
 *
 * @see org.codehaus.xfire.aegis.type.java5.XMLTypeCreator
 */
public class AceXMLClassMetaInfoManager extends XMLClassMetaInfoManager {
    private static final Log                  LOGGER       = LogFactory
                                                               .getLog(AceXMLClassMetaInfoManager.class);
    /**
     * Parsed documents by fully qualified class name; only successful parses are stored.
     */
    private final Map                         documents    = new HashMap();
    private final ClassLoader                 appClassLoader;
    /**
     * Shared across instances, so the reflective lookup runs once per class loader; a loader
     * without the method gets no entry and is looked up again on the next construction.
     */
    public static Map<ClassLoader, Method>    methodCache  = new HashMap<ClassLoader, Method>();

    public AceXMLClassMetaInfoManager(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
        Method findLocalResourceMethod = methodCache.get(this.appClassLoader);
        if (findLocalResourceMethod == null) {
            try {
                // getDeclaredMethod sees only methods declared on the loader's own class; the
                // getMethod fallback finds a public one inherited from a superclass.
                findLocalResourceMethod = appClassLoader.getClass().getDeclaredMethod(
                    "findLocalResource", new Class[] { String.class });
            } catch (Throwable e) {
                try {
                    findLocalResourceMethod = appClassLoader.getClass().getMethod(
                        "findLocalResource", new Class[] { String.class });
                } catch (Throwable e1) {
                    // If neither lookup succeeds, an error is logged and nothing is cached, so
                    // getDocument later finds no method and returns null.
                    LOGGER.e(e1, AlipayLogCodes.ERROR_WS_FINDLOCALRESOURCES_NOT_FOUND,
                        appClassLoader.toString());
                }
            }

            if (findLocalResourceMethod != null) {
                methodCache.put(this.appClassLoader, findLocalResourceMethod);
            }
        }
    }

    @Override
    public Document getDocument(Class aegisClass) {
        if (aegisClass == null) {
            return null;
        }

        Document doc = (Document) documents.get(aegisClass.getName());

        if (doc != null) {
            return doc;
        }

        // For example, class a.b.Foo maps to resource a/b/Foo.aegis.xml.
        String path = aegisClass.getName().replace('.', '/') + ".aegis.xml";

        InputStream is = null;

        Method findLocalResourceMethod = methodCache.get(this.appClassLoader);

        if (findLocalResourceMethod != null) {
            //通过业务ClassLoader查找本地资源
            try {
                URL url = (URL) findLocalResourceMethod.invoke(this.appClassLoader,
                    new Object[] { path });
                try {
                    is = (url != null) ? url.openStream() : null;
                } catch (IOException e1) {
                    // A URL that cannot be opened returns null without logging or caching.
                    return null;
                }
            } catch (Throwable e) {
                LOGGER.e(AlipayLogCodes.ERROR_WS_FINDLOCALRESOURCES_INVOKE, e);
            }
        }

        // Covers a missing method, a failed invocation and a resource that was not found; none of
        // these is cached, so each later call repeats the lookup.
        if (is == null) {
            LOGGER.d("Mapping file : {0} not found.", path);
            return null;
        }

        LOGGER.d("Found mapping file : {0}", path);

        try {
            doc = new StaxBuilder().build(is);
        } catch (XMLStreamException e) {
            LOGGER.e(e, AlipayLogCodes.ERROR_WS_ACE_XML_LOAD, path);

            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LOGGER.d("Failed to close mapping file : {0}", path);
            }
        }

        documents.put(aegisClass.getName(), doc);

        return doc;
    }
}
