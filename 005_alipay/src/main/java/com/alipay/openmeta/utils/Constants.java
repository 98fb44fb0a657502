package com.alipay.openmeta.utils;

public class Constants {
    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String HTTP_CONTENT_TYPE = "application/json";

    // For rest api of checking compatibility, version represents to check all version of schema
    public static final int ALL_SCHEMA_VERSION = -1;
}
