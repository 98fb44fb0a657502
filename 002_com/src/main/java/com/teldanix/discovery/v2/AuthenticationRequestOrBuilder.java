package com.teldanix.discovery.v2;

/**
 * This is the read view shared by the request message and its builder. Each string field has a
 * String getter and a ByteString getter. ts is a 64-bit timestamp. The properties map offers a
 * count, a contains check, a map view, a default-value lookup, and an OrThrow lookup for a missing
 * key. getProperties is a deprecated alias of getPropertiesMap.
 */
public interface AuthenticationRequestOrBuilder extends
        // @@protoc_insertion_point(interface_extends:teldanix.discovery.v2.AuthenticationRequest)
        com.google.protobuf.MessageOrBuilder {

    /**
     * <pre>
     * an id to identify different access key
     * </pre>
     *
     * <code>string key_id = 1;</code>
     */
    String getKeyId();

    /**
     * <pre>
     * an id to identify different access key
     * </pre>
     *
     * <code>string key_id = 1;</code>
     */
    com.google.protobuf.ByteString
    getKeyIdBytes();

    /**
     * <pre>
     * the algorithm to produce the signature
     * </pre>
     *
     * <code>string algorithm = 2;</code>
     */
    String getAlgorithm();

    /**
     * <pre>
     * the algorithm to produce the signature
     * </pre>
     *
     * <code>string algorithm = 2;</code>
     */
    com.google.protobuf.ByteString
    getAlgorithmBytes();

    /**
     * <pre>
     * the timestamp
     * </pre>
     *
     * <code>int64 ts = 3;</code>
     */
    long getTs();

    /**
     * <pre>
     * the signature
     * </pre>
     *
     * <code>string signature = 4;</code>
     */
    String getSignature();

    /**
     * <pre>
     * the signature
     * </pre>
     *
     * <code>string signature = 4;</code>
     */
    com.google.protobuf.ByteString
    getSignatureBytes();

    /**
     * <pre>
     * the properties for authentication
     * </pre>
     *
     * <code>map&lt;string, string&gt; properties = 5;</code>
     */
    int getPropertiesCount();

    /**
     * <pre>
     * the properties for authentication
     * </pre>
     *
     * <code>map&lt;string, string&gt; properties = 5;</code>
     */
    boolean containsProperties(
            String key);

    /**
     * Use {@link #getPropertiesMap()} instead.
     */
    @Deprecated
    java.util.Map<String, String>
    getProperties();

    /**
     * <pre>
     * the properties for authentication
     * </pre>
     *
     * <code>map&lt;string, string&gt; properties = 5;</code>
     */
    java.util.Map<String, String>
    getPropertiesMap();

    /**
     * <pre>
     * the properties for authentication
     * </pre>
     *
     * <code>map&lt;string, string&gt; properties = 5;</code>
     */

    String getPropertiesOrDefault(
            String key,
            String defaultValue);

    /**
     * <pre>
     * the properties for authentication
     * </pre>
     *
     * <code>map&lt;string, string&gt; properties = 5;</code>
     */

    String getPropertiesOrThrow(
            String key);
}
