/*
 * Builds each service's Aegis type mapping so that an AliEnumTypeCreator, bound to the service
 * class's class loader, sits in front of the registry's default creator. The resulting mapping is
 * stored on the service and registered under the service's namespace URI.
 */
package com.alipay.sofa.rpc.remoting.ws.type;

import org.codehaus.xfire.aegis.AegisBindingProvider;
import org.codehaus.xfire.aegis.type.AbstractTypeCreator;
import org.codehaus.xfire.aegis.type.Configuration;
import org.codehaus.xfire.aegis.type.CustomTypeMapping;
import org.codehaus.xfire.aegis.type.TypeCreator;
import org.codehaus.xfire.aegis.type.TypeMapping;
import org.codehaus.xfire.aegis.type.TypeMappingRegistry;
import org.codehaus.xfire.service.Service;

/**
 * The following method will allow me to set my own type mapping on a service basis
 * 
 */
public class HSFAegisBindingProvider extends AegisBindingProvider {

    public HSFAegisBindingProvider() {
    }

    /**
     * @param creator
     * @param config
     */
    public HSFAegisBindingProvider(TypeCreator creator, Configuration config) {
        super(creator, config);
    }

    /**
     * @param creator
     */
    public HSFAegisBindingProvider(TypeCreator creator) {
        super(creator);
    }

    /**
     * @param registry
     */
    public HSFAegisBindingProvider(TypeMappingRegistry registry) {
        super(registry);
    }

    /**
     * Create a TypeMapping for a service.
     * @param endpoint The service the TypeMapping should be made for.
     * 
     * @return
     */

    @Override
    protected TypeMapping createTypeMapping(final Service endpoint) {

        TypeMappingRegistry registry = getTypeMappingRegistry();

        // Defaults the encoding to the XML Schema namespace and writes it back, so later readers
        // of the property see the same value.
        String encodingStyle = (String) endpoint.getProperty("type.encodingUri");
        if (encodingStyle == null) {
            encodingStyle = "http://www.w3.org/2001/XMLSchema";
        }
        endpoint.setProperty("type.encodingUri", encodingStyle);

        TypeMapping tm = registry.createTypeMapping(encodingStyle, true);

        // Relies on the registry returning a CustomTypeMapping whose creator is an
        // AbstractTypeCreator; otherwise these casts throw ClassCastException.
        CustomTypeMapping ctm = (CustomTypeMapping) tm;
        AbstractTypeCreator typeCreator = ((AbstractTypeCreator) ctm.getTypeCreator());
        AliEnumTypeCreator aliTypeCreator = new AliEnumTypeCreator(endpoint.getServiceInfo()
            .getServiceClass().getClassLoader());

        // The new creator shares the old creator's configuration and delegates to it for any class
        // it does not handle itself.
        aliTypeCreator.setConfiguration(typeCreator.getConfiguration());
        aliTypeCreator.setNextCreator(typeCreator);

        // Must run after setNextCreator, because the manager swap walks the chain through
        // nextCreator and would otherwise reach only the new creator.
        aliTypeCreator.changeXMLClassMetaInfoManager(endpoint.getServiceInfo().getServiceClass()
            .getClassLoader());

        ctm.setTypeCreator(aliTypeCreator);
        endpoint.setProperty("type.mapping", ctm);

        registry.register(endpoint.getName().getNamespaceURI(), ctm);

        return ctm;
    }
}
