package com.alipay.sofa.example.mq;

/**
 * The payload of the example's order messages; it travels as Avro with the schema registered for its topic.
 */
public class Order {

    public long   id;

    public String item;

    public Order() {
    }

    public Order(long id, String item) {
        this.id = id;
        this.item = item;
    }

    @Override
    public String toString() {
        return "Order{" + id + ", " + item + "}";
    }
}
