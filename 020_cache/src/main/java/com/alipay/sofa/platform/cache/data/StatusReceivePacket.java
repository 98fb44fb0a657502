/*
 * Reads the server's status reply and checks its id, length and body CRC the same way as the
 * key-list reply. It then decodes a 4-byte total area count followed by eight 4-byte status
 * values. Together with the caller's area, these become the SDBMStatus that getResult returns.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class StatusReceivePacket {
	private static final Logger logger = Logger
			.getLogger(StatusReceivePacket.class);

	SDBMStatus status = null;

	public StatusReceivePacket(InputStream ins, long sendId, int area, Convertor convertor)
			throws TDBMBaseException, IOException {
		// id
		long id = convertor.readLong(ins);
		// The reply id must equal the request id plus one.
		if (id != sendId + 1) {
			throw new TDBMDataReceivingException("received id error. " + "id="
					+ id + ",sendId=" + (sendId + 1));
		}

		// len
		int len = convertor.readInt(ins);
		// Accepts only 1 < len < RECEIVED_DATA_MAX_LEN, and checks this before the body buffer is
		// allocated.
		if (len <= 1) {
			throw new TDBMDataReceivingException(
					"expected data receiving length can not be less than 1");
		}
		if (len >= TDBMConst.RECEIVED_DATA_MAX_LEN) {
			throw new TDBMDataReceivingException(
					"expected data receiving length or more than 1048576");
		}

		// crc
		int expectedCRC = convertor.readInt(ins);
		byte[] bytes = new byte[len];
		int read = convertor.readBytes(ins, bytes);
		if (read != len) {
			throw new TDBMDataReceivingException("read data error.");
		}

		// crc;
		CRC32 crc32 = new CRC32(convertor);
		crc32.update(bytes);
		int crc = crc32.getValue();
		if (expectedCRC != crc) {
			throw new TDBMDataReceivingException("crc erorr.");
		}

		int parsePos = 0;

		int totalArea = convertor.toInt(bytes, 0);
		parsePos = parsePos + 4;

		// These reads need at least 4 + 8 * 4 = 36 body bytes; any bytes after them are not read.
		int statusItems = 8;
		int[] temp = new int[statusItems];
		for (int j = 0; j < statusItems; j++) {
			temp[j] = convertor.toInt(bytes, parsePos);
			parsePos = parsePos + 4;
		}

		status = new SDBMStatus(temp, totalArea, area);

	}

	public SDBMStatus getResult() {
		return this.status;
	}
}
