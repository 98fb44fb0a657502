/*
 * String keys for TR binding configuration: attribute, callback-handler and
 * sync-transaction-handler tags, connection retry, group, callback class and ref, and method-level
 * keys for sync transaction, re-ack, retry and client timeout. The class is final and holds only
 * constants.
 */
package com.alipay.sofa.rpc.api.binding.tr;

public final class TrBindingConstants {

    public static final String TAG_ATTRIBUTES                 = "attributes";

    public static final String TAG_CALLBACKHANDLER            = "callbackHandler";

    public static final String TAG_SYNCTXHANDLER              = "syncTxHandler";

    /**
     * This key is dotted, unlike the camel-case tags around it, so lookups must use this exact
     * form.
     */
    public static final String TAG_CONNECT_RETRY              = "connect.retry";

    public static final String TAG_GROUPID                    = "groupId";

    /**
     * The callback class and ref keys are the generic names "class" and "ref", so they carry
     * meaning only under a callback tag.
     */
    public static final String TAG_CALLBACK_CLASS             = "class";

    public static final String TAG_CALLBACK_REF               = "ref";

    /**
     * Flag of synchronous transaction
     */
    public static final String TAG_ISSYNCTX                   = "isSyncTx";

    public static final String TAG_ISREACK                    = "isReAck";

    /**
     * The number of retries
     */
    public static final String TAG_RETRY                      = "retry";

    public static final String TAG_CLIENTTIMEOUT              = "clientTimeout";

}
