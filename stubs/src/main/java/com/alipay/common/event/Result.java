package com.alipay.common.event;

public class Result {
}
