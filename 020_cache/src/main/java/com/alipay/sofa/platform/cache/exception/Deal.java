/*
 * Declares an empty main entry point, so running this class does nothing.
 */
package com.alipay.sofa.platform.cache.exception;

public class Deal {
    public static void main(String[] args) {

    }
}
