/*
 * Reads the server's reply to a store request: an 8-byte id, 4-byte len, 4-byte crc and a 4-byte
 * result code, all exposed through getters. len and crc are kept as read and are not compared with
 * anything.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * 
 * 录入数据协议包。
 * 
 * 
 */
public class PutReceivePacket {
	private long id;
	private int len;
	private int crc;
	private int result;

	private static final Logger logger = Logger.getLogger(PutReceivePacket.class); 
	
	public PutReceivePacket(InputStream ins, long sendId,Convertor convertor)
			throws IOException, TDBMDataReceivingException {
		this.id = convertor.readLong(ins);
		if(logger.isDebugEnabled()) {
			logger.debug("id expected:" + sendId + "\t actual received id:" + id);
		}
		// Expects the request id plus one; a mismatch raises a plain IOException that carries both
		// values.
		if (this.id != sendId + 1) {
			throw new IOException("received send id error. " + "id=" + id + ",sendId=" + (sendId + 1));
		}

		this.len = convertor.readInt(ins);

		this.crc = convertor.readInt(ins);

		this.result = convertor.readInt(ins);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The fields are appended with no separator between them.
		sb.append("id:" + this.id)
				.append("len:" + this.len)
				.append("crc:" + this.crc)
				.append("result:" + this.result);
		return sb.toString();
	}

	public int getResult() {
		return this.result;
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

}
