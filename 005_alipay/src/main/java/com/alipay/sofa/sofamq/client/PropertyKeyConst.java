package com.alipay.sofa.sofamq.client;

/**
 * Holds the string keys that clients look up in their Properties; OrderConsumerImpl, for example,
 * reads SUSPEND_TIME_MILLIS as a long and ENABLE_ORDERLY_CONSUME_ACCELERATOR as a boolean.
 */
public class PropertyKeyConst {
  public static final String MESSAGE_MODEL = "messageModel";

  public static final String GROUP_ID = "groupId";

  public static final String ACCESS_KEY = "accessKey";

  public static final String SECRET_KEY = "secretKey";

  /**
   * Lookups use the literal string "sendMsgTimeoutMills", so that exact spelling must appear in
   * the supplied properties.
   */
  public static final String SEND_MSG_TIMEOUT_MILLIS = "sendMsgTimeoutMills";

  public static final String ENDPOINT = "endpoint";

  public static final String CONSUME_THREAD_NUMS = "consumeThreadNums";

  public static final String IS_VIP_CHANNEL_ENABLED = "isVipChannelEnabled";

  /**
   * The lookup string is "suspendTimeMills"; OrderConsumerImpl ignores a value that does not parse
   * as a long.
   */
  public static final String SUSPEND_TIME_MILLIS = "suspendTimeMills";

  /**
   * The key string is "maxRetryTimes", not the constant's name, and that string is what must be
   * set.
   */
  public static final String MAX_RECONSUME_TIMES = "maxRetryTimes";

  public static final String CONSUME_TIMEOUT = "consumeTimeout";

  public static final String POST_SUBSCRIPTION_WHEN_PULL = "postSubscriptionWhenPull";

  public static final String CONSUME_MESSAGE_BATCH_MAX_SIZE = "consumeMessageBatchMaxSize";

  public static final String MAX_CACHED_MESSAGE_AMOUNT = "maxCachedMessageAmount";

  public static final String MAX_CACHED_MESSAGE_SIZE_IN_MI_B = "maxCachedMessageSizeInMiB";

  public static final String MSG_TRACE_SWITCH = "msgTraceSwitch";

  public static final String INSTANCE_ID = "instanceId";

  public static final String EXACTLY_ONCE_DELIVERY = "exactlyOnceDelivery";

  public static final String MAX_BATCH_MESSAGE_COUNT = "maxBatchMessageCount";

  public static final String ENABLE_ORDERLY_CONSUME_ACCELERATOR = "enableOrderlyConsumeAccelerator";

  /**
   * Unlike the camel-case keys around it, this key string is upper case with underscores.
   */
  public static final String CHECK_IMMUNITY_TIME_IN_SECONDS = "CHECK_IMMUNITY_TIME_IN_SECONDS";

  public static final String CELL = "cell";

  public static final String DATA_CENTER = "dataCenter";

  public static final String LDC = "ldc";

  public static final String LDC_SUB_MODE = "ldcSubMode";

  /**
   * The constant is SHARED_MODE but the key string is just "shared".
   */
  public static final String SHARED_MODE = "shared";

  public static final String SITE = "site";

  public static final String AUTO_COMMIT = "autoCommit";

  /**
   * Original topic property of DevGroup message
   */
  public static final String DEV_MESSAGE_ORIGINAL_TOPIC = "devGroupOrigTopic";

  /**
   * Original queue id property of DevGroup message
   */
  public static final String DEV_MESSAGE_ORIGINAL_QUEUE_ID = "devGroupOrigQueueId";

  /**
   * Name of a devGroup
   */
  public static final String DEV_MESSAGE_GROUP = "devGroupName";

  /**
   * Ignore devGroup filter
   */
  public static final String FORCE_IGNORE_DEV_GROUP = "SOFA_GROUP_FORCE_IGNORE";

  /**
   * Elastic deployment mode, unit or site
   */
  public static final String ELASTIC = "elastic";

  /**
   * Env of site messaging with multi in-site instances which one subscribes one env
   */
  public static final String SITE_MESSAGE_ENV = "siteMessageEnv";

}
