/* Stand-in for the custom serialization SPI of the TB remoting client: protocol 1 is Hessian 1, 4 is Hessian 2. */
package com.taobao.remoting.serialize;

import java.io.IOException;

public interface CustomSerialization<T> {

    byte[] serialize(byte protocol, T obj) throws IOException;

    T deserialize(byte protocol, byte[] bytes, int idx) throws IOException;
}
