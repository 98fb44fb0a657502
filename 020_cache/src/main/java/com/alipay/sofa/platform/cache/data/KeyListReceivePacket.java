/*
 * Parses the server's reply to a key-listing request from a stream. It checks that the id is the
 * request id plus one, bounds the body length and verifies the body CRC. It then splits the body
 * into a continuation flag and a list of raw key byte arrays. hasNext tells the caller whether
 * more keys remain, and getResult returns the keys the constructor collected.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class KeyListReceivePacket {
	private static final Logger logger = Logger.getLogger(KeyListReceivePacket.class);

	SDBMStatus status = null;

	/**
	 * Holds one byte[] per key, in the order the keys appear in the body.
	 */
	List keyList = null;

	boolean hasNext = false;

	public KeyListReceivePacket(InputStream ins, long sendId, int area, Convertor convertor)
			throws TDBMBaseException, IOException {
		this.keyList = new ArrayList();
		// id
		long id = convertor.readLong(ins);
		if (logger.isDebugEnabled()) {
			logger.debug("id:" + id);
		}
		// Anything other than exactly the request id plus one is rejected before more of the
		// stream is read.
		if (id != sendId + 1) {
			throw new TDBMDataReceivingException("received id error. ");
		}

		// len
		int len = convertor.readInt(ins);
		if (logger.isDebugEnabled()) {
			logger.debug("len:" + len);
		}
		// Rejects a length of 1 or less, or of RECEIVED_DATA_MAX_LEN or more, before the body
		// buffer is allocated.
		checkReceivedLen(len);

		// crc
		int expectedCRC = convertor.readInt(ins);
		byte[] bytes = new byte[len];
		int read = convertor.readBytes(ins, bytes);
		// Any byte count other than len is rejected.
		if (read != len) {
			throw new TDBMDataReceivingException("read data error.");
		}

		// crc;
		CRC32 crc32 = new CRC32(convertor);
		crc32.update(bytes);
		int crc = crc32.getValue();
		if(logger.isDebugEnabled()) {
			logger.debug("crc:" + crc);
			logger.debug("expectedCRC:" + expectedCRC);
		}
		if (expectedCRC != crc) {
			throw new TDBMDataReceivingException("crc erorr.");
		}

		int parsePos = 0;
		// Body layout is a 4-byte flag (nonzero means more keys), a 4-byte key count, then for
		// each key a 4-byte length and its bytes; two keys of 3 and 4 bytes take 8 + 7 + 8 = 23
		// bytes.
		int keyFlag = convertor.toInt(bytes, 0);
		if (keyFlag == 0) {
			this.hasNext = false;
		} else {
			this.hasNext = true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("hasNext:" + this.hasNext);
		}
		parsePos = parsePos + 4;
		int keys = convertor.toInt(bytes, parsePos);
		if (logger.isDebugEnabled()) {
			logger.debug("received keys:" + keys);
		}
		parsePos = parsePos + 4;

		for (int j = 0; j < keys; j++) {
			int keyLen = convertor.toInt(bytes, parsePos);
			parsePos = parsePos + 4;
			// Each key must be 2 to 127 bytes long; a length that runs past the end of the body
			// makes System.arraycopy throw IndexOutOfBoundsException.
			checkReceivedLen(keyLen,128);
			byte[] keyBytes = new byte[keyLen];
			System.arraycopy(bytes, parsePos, keyBytes, 0, keyLen);
			parsePos = parsePos + keyLen;
			keyList.add(keyBytes);
		}
	}

	private void checkReceivedLen(int len) throws TDBMDataReceivingException {
		checkReceivedLen(len,TDBMConst.RECEIVED_DATA_MAX_LEN);
	}
	/**
	 * Accepts only values with 1 < len < maxLen.
	 */
	private void checkReceivedLen(int len,int maxLen) throws TDBMDataReceivingException {
		if (len <= 1) {
			throw new TDBMDataReceivingException("expected data receiving length can not be less than 1");
		}
		if (len >= maxLen) {
			throw new TDBMDataReceivingException("expected data receiving length or more than 1048576");
		}
	}

	public List getResult() {
		return keyList;
	}

	public boolean hasNext() {
		return hasNext;
	}
}
