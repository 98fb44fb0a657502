package com.teldanix.provider;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The reflective toByteArray() and static parseFrom(byte[]) methods of the protobuf frame classes, looked up once
 * per class.
 */
public class FrameBufHelper {

    final Map<Class, Method> toByteArrayMethodMap = new ConcurrentHashMap<Class, Method>();

    final Map<Class, Method> parseFromMethodMap   = new ConcurrentHashMap<Class, Method>();
}
