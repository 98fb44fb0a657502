/*
 * Holds the protobuf descriptor for the authentication API and builds it once, in the static
 * initializer, from the embedded serialized file definition. From it, the initializer takes the
 * descriptors for the AuthenticationRequest message, the entry type of its properties map, and
 * AuthenticationResponse. For each of these it creates a FieldAccessorTable, which the generated
 * message classes use to reach fields by reflection. This file declares no extensions and depends
 * on no other proto files.
 */
package com.teldanix.discovery.v2;

/**
 * <pre>
 * API for authentication
 * </pre>
 *
 */
public final class AuthenticationProto {
    /**
     * Only static members are used, so no instance is ever created.
     */
    private AuthenticationProto() {
    }

    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * The file has no extensions, so this overload just passes the registry on to the lite
     * version, which does nothing.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions(
                (com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_teldanix_discovery_v2_AuthenticationRequest_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_teldanix_discovery_v2_AuthenticationRequest_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_teldanix_discovery_v2_AuthenticationRequest_PropertiesEntry_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_teldanix_discovery_v2_AuthenticationRequest_PropertiesEntry_fieldAccessorTable;
    static final com.google.protobuf.Descriptors.Descriptor
            internal_static_teldanix_discovery_v2_AuthenticationResponse_descriptor;
    static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
            internal_static_teldanix_discovery_v2_AuthenticationResponse_fieldAccessorTable;

    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // The serialized FileDescriptorProto is kept as string literals and parsed at class load.
        String[] descriptorData = {
            "\n0proto/teldanix/discovery/v2/authentication.proto\022\025teldanix.discovery.v2\"\336\001\n\025Authenticati" +
                    "onRequest\022\016\n\006key_id\030\001 \001(\t\022\021\n\talgorithm\030\002 \001(\t\022\n" +
                    "\n\002ts\030\003 \001(\003\022\021\n\tsignature\030\004 \001(\t\022P\n\nproperties\030\005" +
                    " \003(\0132<.teldanix.discovery.v2.AuthenticationRequest.PropertiesEntry" +
                    "\0321\n\017PropertiesEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:" +
                    "\0028\001\"N\n\026AuthenticationResponse\022\017\n\007success\030\001 \001(\010\022" +
                    "\017\n\007message\030\002 \001(\t\022\022\n\nconnection\030\003 \001(\tB=\n\027com.s" +
                    "ofagw.discovery.v2B\023AuthenticationProtoP\001Z\013discoveryv2b\006proto3"
        };
        // The protobuf runtime calls this back with the built root, and that callback is where the
        // descriptor field is set. It returns null because no extension registry is needed.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public com.google.protobuf.ExtensionRegistry assignDescriptors(
                            com.google.protobuf.Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };
        com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        }, assigner);
        // This must follow the build call, since getDescriptor() returns null until the assigner
        // has run. Index 0 is the request message and index 1 the response, in declaration order.
        internal_static_teldanix_discovery_v2_AuthenticationRequest_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // These are camel-case field names that the accessor table resolves to generated methods
        // such as getKeyId and getTs. Their order follows field numbers 1 to 5.
        internal_static_teldanix_discovery_v2_AuthenticationRequest_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_teldanix_discovery_v2_AuthenticationRequest_descriptor,
                new String[]{"KeyId", "Algorithm", "Ts", "Signature", "Properties",});
        // The properties map field is represented as a nested entry message with Key and Value
        // fields, the request's first nested type.
        internal_static_teldanix_discovery_v2_AuthenticationRequest_PropertiesEntry_descriptor =
                internal_static_teldanix_discovery_v2_AuthenticationRequest_descriptor.getNestedTypes().get(0);
        internal_static_teldanix_discovery_v2_AuthenticationRequest_PropertiesEntry_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_teldanix_discovery_v2_AuthenticationRequest_PropertiesEntry_descriptor,
                new String[]{"Key", "Value",});
        internal_static_teldanix_discovery_v2_AuthenticationResponse_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Success, Message and Connection match the response's fields 1 to 3.
        internal_static_teldanix_discovery_v2_AuthenticationResponse_fieldAccessorTable = new
                com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
                internal_static_teldanix_discovery_v2_AuthenticationResponse_descriptor,
                new String[]{"Success", "Message", "Connection",});
    }

    // @@protoc_insertion_point(outer_class_scope)
}
