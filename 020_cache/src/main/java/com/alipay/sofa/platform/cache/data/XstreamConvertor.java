/*
 * Turns objects into XStream XML and back, using the platform default charset for both string
 * conversions, so writer and reader must share that charset.
 */
package com.alipay.sofa.platform.cache.data;

import com.thoughtworks.xstream.XStream;

public class XstreamConvertor extends Convertor{
	private XStream xstream = new XStream();
	@Override
	public Object readObject(byte[] bytes) {
		String str = new String(bytes);
        return xstream.fromXML(str);
	}

	@Override
	public byte[] writeObject(Object obj) {
		String str = xstream.toXML(obj);
        return str.getBytes();
	}	
}
