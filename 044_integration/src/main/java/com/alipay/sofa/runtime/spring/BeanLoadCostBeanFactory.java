/*
 * Extends Spring's default factory by timing each createBean call in wall-clock milliseconds and
 * appending a class-name and cost record to a synchronized list. getBeanLoadList hands out a
 * snapshot copy.
 */
package com.alipay.sofa.runtime.spring;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A bean factory that records how long each bean took to create.
 */
public class BeanLoadCostBeanFactory extends DefaultListableBeanFactory {
    /**
     * Synchronized so records from beans created on different threads are not lost.
     */
    private final List<BeanNode> beanLoadList = Collections.synchronizedList(new ArrayList<BeanNode>());

    public BeanLoadCostBeanFactory(BeanFactory parent) {
        super(parent);
    }

    @Override
    protected Object createBean(String beanName, RootBeanDefinition mbd, Object[] args) {
        long start = System.currentTimeMillis();
        try {
            return super.createBean(beanName, mbd, args);
        } finally {
            // Runs in finally, so beans whose creation throws are recorded too. Creating
            // dependencies inside a bean counts toward its time: if A takes 30 ms including B's 20
            // ms, the list holds B 20 and A 30.
            BeanNode node = new BeanNode();
            // When the definition has no class name, as with factory-method beans, the bean name
            // is used instead.
            node.beanClassName = mbd.getBeanClassName() == null ? beanName : mbd.getBeanClassName();
            node.costTime = System.currentTimeMillis() - start;
            beanLoadList.add(node);
        }
    }

    public List<BeanNode> getBeanLoadList() {
        // The copy is taken through the synchronized list's own methods, so callers can iterate it
        // without locking.
        return new ArrayList<BeanNode>(beanLoadList);
    }

    public static class BeanNode {
        public String beanClassName;
        public long   costTime;
    }
}
