/*
 * Collects a message's topic, key, tags, sharding key, user properties and payload through chained
 * setters, then turns them into a Message in build(). Each setter passes its argument through the
 * Arguments checks before storing it. A byte array payload becomes the body unchanged. Any other
 * payload type needs the SchemaValidator from the one-argument constructor, which resolves a write
 * schema for the topic, records that schema's id on the message and encodes the value as the body.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.openmeta.schema.Schema;
import com.alipay.sofa.sofamq.client.schema.GenericAvroRecord;
import com.alipay.sofa.sofamq.client.schema.GenericSchema;
import com.alipay.sofa.sofamq.client.schema.SchemaValidator;
import com.alipay.sofa.sofamq.client.util.Arguments;
import com.alipay.sofa.sofamq.client.util.Pair;

import io.openmessaging.api.Message;
import io.openmessaging.api.MessageBuilder;

import java.util.Properties;

public class MessageBuilderImpl<T> implements MessageBuilder<T> {
  private String key;
  private String tags;
  private String shardingKey;
  private String topic;
  private T value;
  /**
   * Stays null when the no-argument constructor is used; build() then accepts only byte[] values
   * and throws UnsupportedOperationException for any other value type.
   */
  private SchemaValidator schemaValidator;

  /**
   * One Properties instance for the builder's whole life; repeated withProperty calls with the
   * same key overwrite the earlier value, and build() hands this same instance to the message.
   */
  private final Properties userProperties = new Properties();

  public MessageBuilderImpl(SchemaValidator schemaValidator) {
    this();
    this.schemaValidator = Arguments.requireNotNull(schemaValidator, "schemaProvider");
  }

  public MessageBuilderImpl() {
  }

  @Override
  public MessageBuilder withTopic(String topic) {
    this.topic = Arguments.requireNotEmpty(topic, "topic");
    return this;
  }

  @Override
  public MessageBuilder withKey(String key) {
    this.key = Arguments.requireNotEmpty(key, "key");
    return this;
  }

  @Override
  public MessageBuilder withTags(String tags) {
    this.tags = Arguments.requireNotEmpty(tags, "tags");
    return this;
  }

  @Override
  public MessageBuilder withShardingKey(String shardingKey) {
    this.shardingKey = Arguments.requireNotEmpty(shardingKey, "shardingKey");
    return this;
  }

  @Override
  public MessageBuilder withProperty(String key, String value) {
    this.userProperties.put(Arguments.requireNotEmpty(key, "key"),
        Arguments.requireNotEmpty(value, "value"));
    return this;
  }

  @Override
  public MessageBuilder withValue(T t) {
    this.value = Arguments.requireNotNull(t, "t");
    return this;
  }

  @Override
  public String getTopic() {
    return topic;
  }

  @Override
  public Message build() {
    Message message = new Message();
    message.setTopic(topic);
    message.setTag(tags);
    message.setKey(key);
    message.setUserProperties(userProperties);
    message.setShardingKey(shardingKey);

    // Raw bytes skip schema handling entirely, so they work even without a validator.
    if (value instanceof byte[]) {
      message.setBody((byte[]) value);
    } else {
      if (schemaValidator == null) {
        throw new UnsupportedOperationException(
                String.format("type(%s) of value is not supported with no OMSBuiltinKeys.OPEN_META_URL configured", value.getClass().toString()));
      }

      // An Avro generic record carries its own schema, so its string form is what gets validated
      // against the topic.
      if (value instanceof GenericAvroRecord) {
        GenericAvroRecord record = (GenericAvroRecord) value;
        String schema = record.getSchema().toString();
        Pair<Long, GenericSchema> writeSchema = schemaValidator.validateWriteGenericSchema(topic, schema);
        // The first element of the pair is the schema id, stored as a decimal string under
        // "__SCHEMA.ID" alongside the encoded body.
        message.putSystemProperties("__SCHEMA.ID", String.valueOf(writeSchema.getFirst()));
        message.setBody(writeSchema.getSecond().encode(value));
      } else {
        // For any other type the write schema is looked up from the value's runtime class rather
        // than from the value itself.
        Pair<Long, Schema> writeSchema = schemaValidator.validateWriteSchema(topic, value.getClass());
        message.putSystemProperties("__SCHEMA.ID", String.valueOf(writeSchema.getFirst()));
        message.setBody(writeSchema.getSecond().encode(value));
      }
    }

    return message;
  }
}
