/*
 * A generic framed packet made of an 8-byte id, a 4-byte length, a 4-byte CRC and a data body. The
 * stream constructor reads one and rejects a length outside RECEIVED_DATA_MIN_LEN to
 * RECEIVED_DATA_MAX_LEN, or a body whose CRC differs from the header. The array constructors copy
 * the data and compute its length and CRC, and getBytes writes the same framing back out.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * 
 * 数据包。
 * 
 * 
 */
public class Packet {
	private long id = -1;
	private int len = 1;
	private int crc;
	private byte[] data;

	private Convertor convertor;

	/**
	 * Field initializers run before the constructor body, so the range check below already sees
	 * these bounds.
	 */
	int lenMin = TDBMConst.RECEIVED_DATA_MIN_LEN;
	int lenMax = TDBMConst.RECEIVED_DATA_MAX_LEN;

	public Packet(InputStream ins, Convertor convertor) throws IOException,
			TDBMDataReceivingException {
		this.convertor = convertor;

		this.id = convertor.readLong(ins);
		this.len = convertor.readInt(ins);
		this.crc = convertor.readInt(ins);

		// Both bounds are inclusive, and the check runs before the buffer is allocated.
		if (this.len < lenMin || this.len > lenMax) {
			throw new TDBMDataReceivingException("len error.");
		}

		byte[] bytes = new byte[this.len];
		int read = convertor.readBytes(ins, bytes);
		if (read != this.len) {
			throw new TDBMDataReceivingException("read error");
		}
		this.data = bytes;

		CRC32 crc32 = new CRC32(convertor);
		crc32.update(bytes);
		int calcCRC = crc32.getValue();

		if (this.crc != calcCRC) {
			throw new TDBMDataReceivingException("crc error.");
		}
	}

	public Packet(byte[] data, Convertor convertor) {
		// When no id is given, the high 64 bits of a random UUID are used.
		this(data, UUID.randomUUID().getMostSignificantBits(), convertor);
	}

	public Packet(byte[] data, long id, Convertor convertor) {
		this.convertor = convertor;

		this.id = id;
		len = data.length;
		CRC32 crc32 = new CRC32(convertor);
		crc32.update(data);
		crc = crc32.getValue();
		// The data is copied, so later changes to the caller's array do not alter the data the CRC
		// was computed from.
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

	public int getCrc() {
		return this.crc;
	}

	public int getLen() {
		return this.len;
	}

	public long getId() {
		return this.id;
	}

	public byte[] getBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(this.convertor.convert8Bytes(id));
		baos.write(this.convertor.convertFourBytes(len));
		baos.write(this.convertor.convertFourBytes(crc));
		baos.write(data);
		return baos.toByteArray();
	}

	public byte[] getData() {
		return this.data;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id:" + this.id + "\n").append("len:" + this.len + "\n")
				.append("crc:" + this.crc + "\n")
				.append("data:" + out(this.data) + "\n");
		return sb.toString();
	}

	private String out(byte[] data) {
		String s = "";
		for (byte b : data) {
			// Masking with 255 prints each byte unsigned and without padding, so -1 becomes \xff
			// and 5 becomes \x5.
			s += ("\\x" + Integer.toHexString(b & 255));
		}
		return s;
	}

}
