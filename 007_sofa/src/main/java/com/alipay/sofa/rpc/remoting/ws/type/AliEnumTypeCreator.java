/*
 * Extends XFire's Java 5 XML type creator for the service's class loader. Subclasses of the
 * business Enum base class map to AliEnumType, raw collections map to collections of xsd:anyType,
 * maps use IgnoreNamespaceMapType, and all other classes fall through to the inherited creator. It
 * also walks the chain of type creators it heads and gives each XML creator an
 * AceXMLClassMetaInfoManager, so mapping files are read through that class loader.
 */
package com.alipay.sofa.rpc.remoting.ws.type;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.namespace.QName;

import org.codehaus.xfire.aegis.type.AbstractTypeCreator;
import org.codehaus.xfire.aegis.type.Type;
import org.codehaus.xfire.aegis.type.basic.ObjectType;
import org.codehaus.xfire.aegis.type.collection.CollectionType;
import org.codehaus.xfire.aegis.type.java5.XMLTypeCreator;

/**
 * 支持业务系统 Enum 类型的 TypeCreator
 */
public class AliEnumTypeCreator extends XMLTypeCreator {
    /**
     * Schema type given to the element type of collections declared without generics.
     */
    protected static final QName           XSD_ANY         = new QName(
                                                               "http://www.w3.org/2001/XMLSchema",
                                                               "anyType", "xsd");
    /**
     * Caches the Enum base class per class loader so each loader is searched only once;
     * putIfAbsent keeps the first stored class when constructors race.
     */
    private static ConcurrentMap<ClassLoader, Class<?>> classLoader2Enum = new ConcurrentHashMap<ClassLoader, Class<?>>();
    private Class<?> enumClazz;

    public AliEnumTypeCreator(final ClassLoader aceCl) {
        super();
        this.enumClazz = classLoader2Enum.get(aceCl);
        if (enumClazz == null) {
            try {
                // A loader without this class makes construction fail with a RuntimeException,
                // since every later enum check depends on it.
                enumClazz = aceCl.loadClass("com.alibaba.common.lang.enumeration.Enum");
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("业务系统没有toolkit-common-lang这个jar包!!!", e);
            }
            classLoader2Enum.putIfAbsent(aceCl, enumClazz);
        }
    }

    @Override
    public Type createTypeForClass(TypeClassInfo info) {
        Class<?> clazz = info.getTypeClass();
        // Checked first, so an Enum subclass that also implements a collection interface still
        // becomes AliEnumType.
        if (enumClazz.isAssignableFrom(clazz)) {
            AliEnumType type = new AliEnumType();
            type.setSchemaType(createQName(info.getTypeClass()));
            type.setTypeClass(info.getTypeClass());
            type.setTypeMapping(getTypeMapping());
            return type;
        } else if (info.getGenericType() == null && isCollection(clazz)) {
            return createCollectionTypeFromObject(info);
        } else {
            return super.createTypeForClass(info);
        }
    }

    protected boolean isAssignableFrom(Class<?> target, Class<?> clazz) {
        Class<?> c = clazz;
        do {
            if (c.equals(target))
                return true;
            c = c.getSuperclass();
        } while (c != null);

        return false;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    protected Type createMapType(TypeClassInfo info, Type keyType, Type valueType) {
        QName schemaType = createMapQName(info, keyType, valueType);
        // Keys and values use the types chosen by the caller, and the schema name comes from
        // createMapQName.
        IgnoreNamespaceMapType type = new IgnoreNamespaceMapType(schemaType, keyType, valueType);
        type.setTypeMapping(getTypeMapping());

        type.setTypeClass(info.getTypeClass());

        return type;
    }

    /**
     * Create a new ObjectType.
     *
     * @return
     */
    protected Type createObjectType() {
        ObjectType type = new ObjectType();
        type.setSchemaType(XSD_ANY);
        type.setTypeClass(Object.class);
        type.setTypeMapping(getTypeMapping());

        return type;
    }

    protected Type createCollectionTypeFromObject(TypeClassInfo info) {
        Type component = createObjectType();

        CollectionType type = new CollectionType(component);
        type.setTypeMapping(getTypeMapping());
        // An explicit type name from the type info wins; otherwise a name is built from the
        // anyType component.
        QName name = info.getTypeName();
        if (name == null) {
            name = createCollectionQName(info, component);
        }

        type.setSchemaType(name);

        type.setTypeClass(info.getTypeClass());

        // A value of -1 marks an unset bound and leaves the collection's own default in place.
        if (info.getMinOccurs() != -1) {
            type.setMinOccurs(info.getMinOccurs());
        }
        if (info.getMaxOccurs() != -1) {
            type.setMaxOccurs(info.getMaxOccurs());
        }
        type.setFlat(info.isFlat());

        return type;
    }

    /**
     * Replace XMLClassMetaInfoManager with own implements
     * 
     * @see com.alipay.sofa.rpc.remoting.ws.type.AceXMLClassMetaInfoManager
     * 
     * @param appClassloader
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void changeXMLClassMetaInfoManager(ClassLoader appClassloader) {
        Object o = this;
        // Follows nextCreator links from this creator to the end of the chain, so the replacement
        // reaches every XML creator in the chain, not only this one.
        while (o != null) {

            if (org.codehaus.xfire.aegis.type.XMLTypeCreator.class.isAssignableFrom(o
                .getClass())) {
                org.codehaus.xfire.aegis.type.XMLTypeCreator xmlTypeCreator = (org.codehaus.xfire.aegis.type.XMLTypeCreator) o;
                Class clazz = org.codehaus.xfire.aegis.type.XMLTypeCreator.class;
                try {
                    // Looked up on the base XMLTypeCreator class, where the private manager field
                    // is declared; getDeclaredField does not see inherited fields, so a subclass
                    // would not find it.
                    Field field = clazz.getDeclaredField("manager");

                    if (field != null) {
                        field.setAccessible(true);
                        field.set(xmlTypeCreator, new AceXMLClassMetaInfoManager(appClassloader));
                    }
                } catch (Throwable e) {
                    // A failure for one creator is printed, and the walk continues with the next
                    // one.
                    e.printStackTrace();
                }
            }
            o = getNextCreator((AbstractTypeCreator) o);
        }
    }

    /**
     * get nextCreator from AbstractTypeCreator
     * 
     * @param creator
     * @return
     */
    @SuppressWarnings("rawtypes")
    private AbstractTypeCreator getNextCreator(AbstractTypeCreator creator) {
        Class clazz = AbstractTypeCreator.class;
        try {
            // Reads the private nextCreator link by reflection; a null result, including one
            // caused by a reflection failure, ends the chain walk.
            Field field = clazz.getDeclaredField("nextCreator");

            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            Object ac = field.get(creator);
            if (ac == null) {
                return null;
            }

            return (AbstractTypeCreator) ac;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
