/*
 * Builds a store request from a key and a value. The constructor converts both to bytes. toBytes
 * writes id, length, CRC, the 11 fixed body bytes, the key and then the data. The CRC is computed
 * once from this packet's fields, so all of them are assigned before CRC32 is created.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.exception.TDBMBaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 向服务器发送数据存储请求的数据包。
 * 
 * 
 */
public class PutSendPacket {
	long id;
	int len;
	int crc;
	byte cmd;
	byte area;
	int expired;

	int keyLen;
	int dataLen;
	byte[] keyBytes;
	byte[] dataBytes;

	private Convertor convertor;

	public PutSendPacket(long id, Object key, Object data, int cmd, int area,
                         int expired, Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;

		this.keyBytes = convertor.convertKey(key);
		this.dataBytes = convertor.convertData(data);
		this.id = id;
		this.cmd = (byte) cmd;
		this.area = (byte) area;
		this.expired = expired;

		this.keyLen = keyBytes.length;
		this.dataLen = dataBytes.length;

		// The 11 fixed bytes plus key and data; a 10-byte key with 20 bytes of data gives len 41
		// and 57 bytes on the wire.
		this.len = 11 + keyLen + dataLen;
		CRC32 crc32 = new CRC32(this, convertor);
		this.crc = crc32.getValue();
	}

	/**
	 * OutputStream.write(int) writes only the low byte, so cmd, keyLen and area each take one
	 * byte, while len, crc, dataLen and expired take four.
	 */
	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// id
		os.write(this.convertor.convert8Bytes(id));


		// len
		os.write(this.convertor.convertFourBytes(len));

		// crc
		os.write(this.convertor.convertFourBytes(crc));

		// cmd
		os.write(cmd);

		// key len
		os.write(keyLen);

		// data len
		os.write(this.convertor.convertFourBytes(dataLen));

		// area
		os.write(area);

		// expired
		os.write(this.convertor.convertFourBytes(expired));

		// key
		os.write(keyBytes);

		// data
		os.write(dataBytes);
		return os.toByteArray();
	}

	public long getId() {
		return id;
	}
}
