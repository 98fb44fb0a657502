/*
 * Builds one shared XFire setup in a static initializer and hands it out through getters, so every
 * instance returns the same objects. The setup wires a service registry and an initialized
 * transport manager into an XFire instance. It creates default Aegis type mappings with Number
 * mapped to xsd:int, and shares one binding provider between an object service factory and a
 * JSR-181 annotation service factory. The proxy factory is a SofaXFireProxyFactory, so loading
 * this class also starts its digest thread.
 */
package com.alipay.sofa.rpc.remoting.ws.impl;

import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.alipay.sofa.rpc.remoting.ws.type.HSFAegisBindingProvider;

import javax.xml.namespace.QName;

import org.codehaus.xfire.DefaultXFire;
import org.codehaus.xfire.XFire;
import org.codehaus.xfire.aegis.AegisBindingProvider;
import org.codehaus.xfire.aegis.type.DefaultTypeMappingRegistry;
import org.codehaus.xfire.aegis.type.TypeMapping;
import org.codehaus.xfire.aegis.type.basic.IntType;
import org.codehaus.xfire.annotations.AnnotationServiceFactory;
import org.codehaus.xfire.annotations.jsr181.Jsr181WebAnnotations;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.DefaultServiceRegistry;
import org.codehaus.xfire.service.ServiceFactory;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.transport.DefaultTransportManager;

public class XFireInitComponent implements XFireInitService {
    private static XFire                  xfire                    = null;
    private static ServiceFactory         serviceFactory           = null;
    private static ServiceFactory         annotationServiceFactory = null;
    private static XFireProxyFactory      proxyFactory             = null;

    static {
        try {
            DefaultServiceRegistry serviceRegistry = new DefaultServiceRegistry();
            DefaultTransportManager transportManager = new DefaultTransportManager();
            // initialize runs before the transport manager is handed to XFire and to both service
            // factories.
            transportManager.initialize();
            DefaultXFire defaultXFire = new DefaultXFire(serviceRegistry, transportManager);
            // 类型化
            DefaultTypeMappingRegistry typeMappingRegistry = new DefaultTypeMappingRegistry();
            // The default mappings must exist before getDefaultTypeMapping is called below.
            typeMappingRegistry.createDefaultMappings();

            AegisBindingProvider aegisBindingProvider = new HSFAegisBindingProvider();
            aegisBindingProvider.setTypeMappingRegistry(typeMappingRegistry);

            // Number 映射为 xsd:int
            TypeMapping typeMapping = typeMappingRegistry.getDefaultTypeMapping();

            // Adds Number to the default mapping as xsd:int handled by IntType.
            typeMapping.register(Number.class, new QName("http://www.w3.org/2001/XMLSchema",
                "int", "xsd"), new IntType());

            ObjectServiceFactory objectServiceFactory = new ObjectServiceFactory();
            objectServiceFactory.setTransportManager(transportManager);
            objectServiceFactory.setBindingProvider(aegisBindingProvider);

            AnnotationServiceFactory annServiceFactory = new AnnotationServiceFactory(
                new Jsr181WebAnnotations(), transportManager);
            // Both factories share aegisBindingProvider and therefore the same type mappings,
            // including the Number entry.
            annServiceFactory.setBindingProvider(aegisBindingProvider);

            xfire = defaultXFire;
            serviceFactory = objectServiceFactory;
            annotationServiceFactory = annServiceFactory;
            proxyFactory = new SofaXFireProxyFactory(xfire);
        } catch (Throwable e) {
            // Any Throwable, Errors included, is rethrown as a RuntimeException from the static
            // initializer. The JVM turns that into ExceptionInInitializerError, and the class is
            // then unusable.
            throw new RuntimeException("XFire初始化失败", e);
        }
    }

    @Override
    public ServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    public ServiceFactory getAnnotationServiceFactory() {
        // Returns the factory that reads JSR-181 web annotations, using the same binding provider
        // as getServiceFactory.
        return annotationServiceFactory;
    }

    @Override
    public XFire getXFire() {
        return xfire;
    }

    @Override
    public XFireProxyFactory getProxyFactory() {
        return proxyFactory;
    }
}
