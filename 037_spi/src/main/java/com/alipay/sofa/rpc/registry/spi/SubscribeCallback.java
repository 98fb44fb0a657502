package com.alipay.sofa.rpc.registry.spi;

import com.alipay.sofa.rpc.core.registry.RpcRegistryCallback;

import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement only handleData and getAppName. handleMultiData,
 * handleMultiDeploy2Data, handleMultiDeploy2MultiData and subscribeRepeatNotify default to empty
 * bodies. Data pushed through those paths is ignored unless the subclass overrides them, so
 * override each path the registry actually delivers on.
 */
public abstract class SubscribeCallback implements RpcRegistryCallback {

    /**
     * 接收推送消息
     * 处理订阅相应的特定appName的信息的方法，调用者对临时节点数据的处理需要符合这样的设计规范。
     * handleMsg 处理特定appName的所有临时节点的数据，需要做到一次性处理的顾虑
     * 一个业务结点下多个实例，的关系是一层，只推送一条消息出来
     * 可以同时在多个线程中被调用
     *
     * @param dataId 注册数据，可能为null
     * @param data   注册数据，可能为空List
     */
    public abstract void handleData(String dataId, List<String> data);

    /**
     * 接收推送消息
     * 处理订阅相应的特定appName的信息的方法，调用者对临时节点数据的处理需要符合这样的设计规范。
     * handleMsg 处理特定appName的所有临时节点的数据，需要做到一次性处理的顾虑
     * 一个业务结点下多个实例，的关系是一层，只推送一条消息出来
     * 可以同时在多个线程中被调用
     * ！！！如果使用dataId的话，请覆盖本方法
     *
     * @param dataMap 注册数据的map
     */
    public void handleMultiData(String dataId, Map<String, List<String>> dataMap) {

    }

    /**
     * 接收推送消息
     * 处理订阅相应的多个appName的信息的方法，调用者对临时节点数据的处理需要符合这样的设计规范。
     * handleMsg 处理特定appName的所有临时节点的数据，需要做到一次性处理的顾虑
     * 一个业务结点下多个实例，的关系是一层，只推送一条消息出来
     * 可以同时在多个线程中被调用
     *
     * @param dataList 注册数据，可能为空List
     */
    public void handleMultiDeploy2Data(String dataId, List<String> dataList) {
    }

    /**
     * 接收推送消息
     * 处理订阅相应的特定appName的信息的方法，调用者对临时节点数据的处理需要符合这样的设计规范。
     * handleMsg 处理特定appName的所有临时节点的数据，需要做到一次性处理的顾虑
     * 一个业务结点下多个实例，的关系是一层，只推送一条消息出来
     * 可以同时在多个线程中被调用
     * ！！！如果使用dataId的话，请覆盖本方法
     *
     * @param dataMap 注册数据的map
     */
    public void handleMultiDeploy2MultiData(String dataId, Map<String, List<String>> dataMap) {

    }

    /**
     * 重复订阅回调
     */
    public void subscribeRepeatNotify() {
    }

    /**
     * 获取应用名
     */
    public abstract String getAppName();
}
