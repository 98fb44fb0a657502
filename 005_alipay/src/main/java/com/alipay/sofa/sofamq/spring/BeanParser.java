/*
 * Wires messaging into beans whose runtime class carries @Messaging, using reflection. parse
 * injects a Producer from ProducerManager into @MessageProducer fields, registers
 * @TransactionChecker methods with ProducerManager as check callbacks, injects consumer wrappers
 * into @MessageConsumer fields, and registers @MessageConsumer methods with ConsumerManager as
 * sync or async processors. Annotations on static or non-public members, or with mismatched types
 * or signatures, fail fast with IllegalArgumentException. Fields are injected on every bean passed
 * in, but consumer methods are registered only for the first bean of each class, tracked in
 * processedClass.
 */
package com.alipay.sofa.sofamq.spring;

import com.alipay.sofa.sofamq.api.Consumer;
import com.alipay.sofa.sofamq.api.MessageConsumer;
import com.alipay.sofa.sofamq.api.MessageProducer;
import com.alipay.sofa.sofamq.api.Messaging;
import com.alipay.sofa.sofamq.api.OrderConsumer;
import com.alipay.sofa.sofamq.api.Producer;
import com.alipay.sofa.sofamq.api.TransactionChecker;
import com.alipay.sofa.sofamq.client.ClientLoggerUtil;
import com.alipay.sofa.sofamq.org.shade.apache.commons.lang3.StringUtils;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.logging.InternalLogger;

import io.openmessaging.api.Action;
import io.openmessaging.api.Admin;
import io.openmessaging.api.AsyncConsumeContext;
import io.openmessaging.api.GenericMessage;
import io.openmessaging.api.MessageConsumeContext;
import io.openmessaging.api.transaction.TransactionStatus;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.ReflectionUtils;

public class BeanParser {

    private static final InternalLogger log = ClientLoggerUtil.getClientLogger();

    private ProducerManager producerManager;

    private ConsumerManager consumerManager;

    private Set<Class<?>> processedClass;

    public BeanParser(ProducerManager producerManager, ConsumerManager consumerManager) {
        this.producerManager = producerManager;
        this.consumerManager = consumerManager;
        this.processedClass = new HashSet<>();
    }

    /**
     * Returns the same bean instance it was given. The order is producer fields, then transaction
     * checkers, then consumer fields and methods, and any validation failure aborts the remaining
     * steps.
     */
    public Object parse(Object bean) {
        if (!filter(bean)) {
            return bean;
        }

        parseMessageProducer(bean);
        parseTransactionChecker(bean);
        parserMessageConsumer(bean);

        return bean;
    }

    private boolean filter(Object bean) {
        Class beanClass = bean.getClass();
        Messaging messaging = (Messaging) beanClass.getAnnotation(Messaging.class);

        if (messaging != null) {
            return true;
        } else {
            return false;
        }
    }

    private void parseMessageProducer(Object bean) {
        final Class beanClass = bean.getClass();
        // doWithFields walks the class and its superclasses, so inherited annotated fields are
        // injected too. The filter below limits the callback to @MessageProducer fields.
        ReflectionUtils.doWithFields(beanClass, new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(final Field field) throws IllegalArgumentException {
                if (Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at static field %s is not allowed",
                        MessageProducer.class.getName(), field.getName()));
                }
                if (!Modifier.isPublic(field.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at non-public field(%s) is not allowed",
                        MessageProducer.class.getName(), field.getName()));
                }
                Class fType = field.getType();
                // The comparison is identity, not assignability, so a field declared as a
                // supertype or subtype of Producer is rejected.
                if (fType != Producer.class) {
                    throw new IllegalArgumentException(String.format(
                        "field(%s)'s type should be %s", field.getName(),
                        Producer.class.getName()));
                }
                MessageProducer messageProducer = field.getAnnotation(MessageProducer.class);
                // Exactly one payload class is required. For example, payload = {Order.class}
                // passes, while an empty array or {A.class, B.class} is rejected.
                if (messageProducer.payload() == null || messageProducer.payload().length != 1) {
                    throw new IllegalArgumentException(String.format(
                        "MessageProducer[%s] payload[%s] is illegal", messageProducer.group(),
                        messageProducer.payload()));
                }
                log.info("scan MessageProducer {} from {}#{}", messageProducer,
                    beanClass.getCanonicalName(), field.getName());
                // The annotation itself is passed to ProducerManager as the lookup for which
                // Producer to inject.
                Producer producer = producerManager.getProducer(messageProducer);
                // makeAccessible also covers a public field that is declared in a non-public class
                // or marked final, which plain reflection could not write.
                ReflectionUtils.makeAccessible(field);
                ReflectionUtils.setField(field, bean, producer);
            }
        }, new ReflectionUtils.FieldFilter() {
            @Override
            public boolean matches(Field field) {
                return field.isAnnotationPresent(MessageProducer.class);
            }
        });
    }

    private void parseTransactionChecker(Object bean) {
        final Class beanClass = bean.getClass();
        // doWithMethods visits methods of the class, its superclasses and its interfaces. Only
        // @TransactionChecker methods reach the callback.
        ReflectionUtils.doWithMethods(beanClass, new ReflectionUtils.MethodCallback() {
            @Override
            public void doWith(final Method method) throws IllegalArgumentException,
                                                   IllegalAccessException {
                if (Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at static method(%s) is not allowed",
                        TransactionChecker.class.getName(), method.getName()));
                }
                if (!Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at non-public method(%s) is not allowed",
                        TransactionChecker.class.getName(), method.getName()));
                }
                TransactionChecker transactionChecker = method
                    .getAnnotation(TransactionChecker.class);
                // Types must match exactly. For example, public TransactionStatus
                // check(GenericMessage m) passes, but a parameter typed as a GenericMessage
                // subclass, a second parameter, or an Object return is rejected.
                if (method.getParameterTypes().length != 1
                    || !GenericMessage.class.equals(method.getParameterTypes()[0])
                    || !TransactionStatus.class.equals(method.getReturnType())) {
                    throw new IllegalArgumentException(
                        String
                            .format(
                                "@%s annotated  method(%s) is not match signature: TransactionStatus methodName(GenericMessage)",
                                TransactionChecker.class.getName(), method.getName()));
                }

                log.info("scan TransactionChecker {} from {}#{}", transactionChecker,
                    beanClass.getCanonicalName(), method.getName());
                // The processor captures this bean and method, so later checks call back into this
                // very instance. Unlike consumer methods, checkers are registered again for every
                // @Messaging bean passed to parse, with no per-class guard.
                producerManager.registerTransactionChecker(transactionChecker,
                    new TransactionCheckProcessor() {
                        @Override
                        public TransactionStatus check(GenericMessage msg) {
                            // Checker failures surface as RuntimeException. For
                            // InvocationTargetException, the checker's own thrown exception is
                            // wrapped instead of the reflection wrapper.
                            try {
                                return (TransactionStatus) method.invoke(bean, msg);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            } catch (InvocationTargetException e) {
                                throw new RuntimeException(e.getCause());
                            }
                        }
                    });
            }
        }, new ReflectionUtils.MethodFilter() {
            @Override
            public boolean matches(Method method) {
                return method.isAnnotationPresent(TransactionChecker.class);
            }
        });
    }

    /**
     * Works in two passes. Consumer fields are filled on every bean, and then consumer methods are
     * turned into processors, but only for the first bean of each class.
     */
    private void parserMessageConsumer(Object bean) {
        final Class beanClass = bean.getClass();
        ReflectionUtils.doWithFields(beanClass, new ReflectionUtils.FieldCallback() {
            @Override
            public void doWith(final Field field) throws IllegalArgumentException {
                if (Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at static field %s is not allowed",
                        MessageConsumer.class.getName(), field.getName()));
                }
                if (!Modifier.isPublic(field.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at non-public field(%s) is not allowed",
                        MessageConsumer.class.getName(), field.getName()));
                }
                Class fType = field.getType();
                // The field type must be exactly Consumer or OrderConsumer; other types, including
                // subtypes, are rejected.
                if (fType != Consumer.class && fType != OrderConsumer.class) {
                    throw new IllegalArgumentException(String.format(
                        "field(%s)'s type should be %s or %s", field.getName(),
                        Consumer.class.getName(), OrderConsumer.class.getName()));
                }
                // The field type decides ordering and must agree with the annotation. An
                // OrderConsumer field with orderly=false, or a Consumer field with orderly=true,
                // is rejected.
                boolean orderly = fType == OrderConsumer.class ? true : false;
                MessageConsumer messageConsumer = field.getAnnotation(MessageConsumer.class);
                if (orderly != messageConsumer.orderly()) {
                    throw new IllegalArgumentException(String.format(
                        "field(%s)'s type %s not match @MessageConsumer(orderly=%s)",
                        field.getName(), fType.getName(), messageConsumer.orderly()));
                }
                log.info("scan MessageConsumer {} from {}#{}", messageConsumer,
                    beanClass.getCanonicalName(), field.getName());
                // The manager returns an Admin, which is cast below to the openmessaging
                // OrderConsumer or Consumer according to orderly.
                Admin consumer = consumerManager.getMessageConsumer(messageConsumer);
                ReflectionUtils.makeAccessible(field);

                // Only the exact string SITE_BROADCASTING selects SiteConsumerImpl. A blank or any
                // other messageModel gives ConsumerImpl, and orderly fields ignore messageModel
                // entirely.
                boolean siteConsumer = StringUtils.isNotBlank(messageConsumer.messageModel())
                                       && StringUtils.equals(messageConsumer.messageModel(),
                                           "SITE_BROADCASTING");
                if (orderly) {
                    ReflectionUtils.setField(field, bean,
                        new OrderConsumerImpl((io.openmessaging.api.order.OrderConsumer) consumer));
                } else {
                    if (siteConsumer) {
                        ReflectionUtils.setField(field, bean,
                            new SiteConsumerImpl((io.openmessaging.api.Consumer) consumer));
                    } else {
                        ReflectionUtils.setField(field, bean,
                            new ConsumerImpl((io.openmessaging.api.Consumer) consumer));
                    }
                }
            }
        }, new ReflectionUtils.FieldFilter() {
            @Override
            public boolean matches(Field field) {
                return field.isAnnotationPresent(MessageConsumer.class);
            }
        });
        // Set.add returns false for a class already seen, so a second bean of the same class
        // registers no methods. Processors registered earlier keep invoking the first bean
        // instance.
        if (!processedClass.add(beanClass)) {
            return;
        }
        ReflectionUtils.doWithMethods(beanClass, new ReflectionUtils.MethodCallback() {
            @Override
            public void doWith(final Method method) throws IllegalArgumentException {
                if (Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at static method(%s) is not allowed",
                        MessageConsumer.class.getName(), method.getName()));
                }
                if (!Modifier.isPublic(method.getModifiers())) {
                    throw new IllegalArgumentException(String.format(
                        "@%s annotated at non-public method(%s) is not allowed",
                        MessageConsumer.class.getName(), method.getName()));
                }
                // The checks above reject static or non-public handlers before any registration
                // happens, so a bad method leaves no partial processor behind.
                final MessageConsumer messageConsumer = method.getAnnotation(MessageConsumer.class);

                int paramLength = method.getParameterTypes().length;
                // One parameter means a synchronous handler. Two parameters mean an asynchronous
                // one, whose second parameter must be exactly AsyncConsumeContext.
                if (method.getParameterTypes().length != 1
                    && !(paramLength == 2 && AsyncConsumeContext.class.equals(method
                        .getParameterTypes()[1]))) {
                    throw new IllegalArgumentException(
                        String
                            .format(
                                "@%s annotated method parameters don't match (GenericMessage<POJO>) or (POJO)",
                                MessageConsumer.class.getName()));
                }

                // pojo decides whether the handler receives message.getValue() or the
                // GenericMessage itself. For handle(Order o), the type comes from the parameter
                // and the annotation's payload is ignored. For handle(GenericMessage<Order> m),
                // erasure hides Order, so it must come from payload = {Order.class}.
                final boolean pojo;
                final Class<?> type;
                Class<?>[] parameterTypes = method.getParameterTypes();
                // The comparison is exact, so a first parameter typed as a GenericMessage subclass
                // is treated as a POJO type.
                if (!parameterTypes[0].equals(GenericMessage.class)) {
                    pojo = true;
                    type = parameterTypes[0];
                } else {
                    pojo = false;
                    if (messageConsumer.payload().length != 1) {
                        throw new IllegalArgumentException(String.format(
                            "MessageConsumer[%s] [%s] payload[%s] is illegal",
                            messageConsumer.group(), messageConsumer.topic(),
                            messageConsumer.payload()));
                    }
                    type = messageConsumer.payload()[0];
                }

                log.info("scan MessageConsumer {} from {}#{}", messageConsumer,
                    beanClass.getCanonicalName(), method.getName());
                // Repeats the two-parameter test from the validation above, so async is true
                // exactly for (X, AsyncConsumeContext) handlers.
                boolean async = (paramLength == 2 && parameterTypes[1] != null && parameterTypes[1]
                    .equals(AsyncConsumeContext.class));
                if (!async) {
                    // The sync processor does not pass the MessageConsumeContext to the handler.
                    // It reports the outcome only through its boolean result.
                    consumerManager.registerMessageProcessor(messageConsumer, type,
                        new MessageProcessor() {
                            @Override
                            public boolean process(GenericMessage message,
                                                   MessageConsumeContext context) {
                                try {
                                    if (pojo) {
                                        method.invoke(bean, message.getValue());
                                    } else {
                                        method.invoke(bean, message);
                                    }
                                    // Any normal return counts as success, and the handler's own
                                    // return value is discarded.
                                    return true;
                                } catch (IllegalAccessException e) {
                                    log.warn("consumeMessage exception Group: {} Msgs: {}",
                                        messageConsumer.group(), message, e);
                                    // Reflection failures and exceptions thrown by the handler are
                                    // both logged, with the underlying cause, and reported as
                                    // false instead of propagating.
                                    return false;
                                } catch (InvocationTargetException e) {
                                    log.warn("consumeMessage exception Group: {} Msgs: {}",
                                        messageConsumer.group(), message, e.getCause());
                                    return false;
                                }
                            }
                        });
                } else {
                    // The async handler receives the context and must commit it itself on success.
                    // This wrapper commits only on failure, with ReconsumeLater, and commits
                    // nothing after a normal return.
                    consumerManager.registerAsyncMessageProcessor(messageConsumer, type,
                        new AsyncMessageProcessor() {
                            @Override
                            public void process(GenericMessage message, AsyncConsumeContext context) {
                                try {
                                    if (pojo) {
                                        method.invoke(bean, message.getValue(), context);
                                    } else {
                                        method.invoke(bean, message, context);
                                    }
                                } catch (IllegalAccessException e) {
                                    log.warn("consumeMessage exception Group: {} Msgs: {}",
                                        messageConsumer.group(), message, e);
                                    context.commit(Action.ReconsumeLater);
                                } catch (InvocationTargetException e) {
                                    log.warn("consumeMessage exception Group: {} Msgs: {}",
                                        messageConsumer.group(), message, e.getCause());
                                    context.commit(Action.ReconsumeLater);
                                }
                            }
                        });
                }
            }
        }, new ReflectionUtils.MethodFilter() {
            @Override
            public boolean matches(Method method) {
                return method.isAnnotationPresent(MessageConsumer.class);
            }
        });
    }

}
