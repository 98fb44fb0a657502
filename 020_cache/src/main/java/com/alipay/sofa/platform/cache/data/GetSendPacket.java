/*
 * Builds the request packet for reading one key or several, working out the body length and CRC
 * once in the constructor and writing everything out in toBytes. Every constructor fills the same
 * fields and feeds command, key length, data length, area, expire and then key bytes to CRC32 in
 * the order toBytes writes them, so the checksum covers the body as sent. On the wire there is an
 * 8-byte id, a 4-byte length, a 4-byte CRC and then the body that length counts. For a multi-key
 * request, each extra key follows the first behind its own 4-byte length.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataConvertException;
import com.alipay.sofa.platform.cache.exception.TDBMDataSendingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * 向服务器发送查询请求的协议包。
 * 
 * 
 */
public class GetSendPacket {
	/**
	 * Request id, written first; the receive packets in this package expect their reply to carry
	 * this id plus one.
	 */
	long sendId;
	/**
	 * Body length without the 16 header bytes of id, length and CRC: ELEVEN plus the first key's
	 * bytes plus, for each extra key, 4 plus its size.
	 */
	int length;
	int crc;
	byte command;
	/**
	 * Goes out as a single byte, so the (byte) cast keeps only the low eight bits of the first
	 * key's size.
	 */
	byte keyLength;
	int dataLength;
	byte area;
	int expire;
	byte[] keyValue;
	// 当需要查询多个key的值时，value值为一个java
	// 对象的列表。不能为null或0值，至少有一个元素。
	List<Object> keyList = null;
	/**
	 * Supplies key conversion and the byte encodings of long and int fields, used both when
	 * building the CRC and in toBytes.
	 */
	private Convertor convertor;
	// command, key length, data length, area and expire bytes
	public static final int ELEVEN = 11;

	/**
	 * Builds a packet with no key: keyValue and keyList stay null, so length stays ELEVEN and
	 * toBytes writes only the fixed body fields, with datalen passed through as the data length.
	 */
	public GetSendPacket(long id, int cmd, int datalen, int area, int expired,
			Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;
		this.keyLength = 0;
		this.sendId = id;
		this.length = ELEVEN;
		this.command = (byte) cmd;
		this.area = (byte) area;
		this.expire = expired;
		dataLength = datalen;

		// The CRC covers the same five fields in wire order; any change to the order in toBytes
		// must be mirrored here.
		CRC32 crc32 = new CRC32(this.convertor);
		crc32.update(command);
		crc32.update(keyLength);
		crc32.update(dataLength);
		crc32.update(this.area);
		crc32.update(expire);
		this.crc = crc32.getValue();

	}

	/**
	 * 
	 * 仅供发送GETS协议指令时使用。
	 * 
	 * 由于内部没有把参数 keyList 拷贝一份暂存，所以调用者在 <b>此对象被使用之前</b>，不能修改此列表中的值。
	 * 
	 * @param keyList
	 *            不能为 <b>*null*</b>，不能为<b>*空*</b>。
	 * @param sendId
	 *            发送消息标识符。
	 * @param cmd
	 *            获取数据值的指令号。
	 * @param area
	 *            区域号
	 * @param convertor
	 *            数据转换类
	 * @throws TDBMDataSendingException
	 */
	public GetSendPacket(List<Object> keyList, long sendId, int cmd,
			int area, Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;
		if (keyList == null) {
			throw new TDBMDataSendingException(
					"the kyeList(java.util.List<String>) can not be *NULL*.");
		}
		if (keyList.size() == 0) {
			throw new TDBMDataSendingException(
					"the kyeList(java.util.List<String>)  can not be *EMPTY*.");
		}
		this.keyList = keyList;
		this.sendId = sendId;
		this.command = (byte) cmd;
		// Only the first key goes into keyValue, with its size in the one-byte keyLength; the
		// other keys are length-prefixed and follow it.
		this.keyValue = convertor.convertKey(keyList.get(0));
		this.keyLength = (byte) keyValue.length;
		this.length = ELEVEN + this.keyValue.length;
		this.dataLength = 0;
		this.area = (byte) area;
		this.expire = 0;

		CRC32 crc32 = new CRC32(convertor);
		crc32.update(command);
		crc32.update(keyLength);
		crc32.update(dataLength);
		crc32.update(this.area);
		crc32.update(expire);
		crc32.update(keyValue);

		// Keys that convert to 3, 5 and 2 bytes give length 11 + 3 + (4 + 5) + (4 + 2) = 29, and
		// the CRC sees the 3-byte key, then 5 and its bytes, then 2 and its bytes.
		int n = keyList.size();
		for (int i = 1; i < n; i++) {
			// toBytes converts these keys again, so each element must convert to the same bytes
			// then as it does now, or the sent CRC no longer covers the sent body.
			byte[] tmpKeyBytes = convertor.convertKey(keyList.get(i));

			this.length += 4;
			crc32.update(tmpKeyBytes.length);

			this.length += tmpKeyBytes.length;
			crc32.update(tmpKeyBytes);
		}
		this.crc = crc32.getValue();
	}

	/**
	 * k/v存储方式使用的构造函数
	 */
	public GetSendPacket(long sendId, Object key, int cmd, int area,
			Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;
		// convertor is set before init runs because init converts the key with it.
		init(sendId, key, cmd, area, 0);
	}

	public GetSendPacket(long sendId, Object key, int cmd, int area, int expire,
			Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;
		init(sendId, key, cmd, area, expire);
	}

	/**
	 * Rejects a null key before conversion, then works out length and CRC; dataLength is not
	 * assigned here, so when called from these constructors it keeps its default of 0.
	 */
	public void init(long sendId, Object key, int cmd, int area, int expire)
			throws TDBMBaseException {
		if (key == null) {
			throw new TDBMDataSendingException("key can not be null.");
		}
		this.keyValue = this.convertor.convertKey(key);
		this.keyLength = (byte) keyValue.length;
		this.sendId = sendId;
		this.length = ELEVEN + this.keyValue.length;
		this.command = (byte) cmd;

		this.area = (byte) area;
		this.expire = expire;

		CRC32 crc32 = new CRC32(convertor);

		crc32.update(command);
		crc32.update(keyLength);
		crc32.update(dataLength);
		crc32.update(this.area);
		crc32.update(expire);

		crc32.update(this.keyValue);
		this.crc = crc32.getValue();
	}

	/**
	 * Takes already encoded key bytes, stored as given rather than copied, and passes the fields
	 * to CRC32 as one array in the same order the other constructors update them.
	 */
	public GetSendPacket(byte[] key, long sendId, int cmd, int area,
			Convertor convertor) throws TDBMBaseException {
		this.convertor = convertor;
		if (key == null) {
			throw new TDBMDataSendingException("key can not be null.");
		}
		this.keyValue = key;
		this.keyLength = (byte) keyValue.length;
		this.sendId = sendId;
		this.length = ELEVEN + this.keyValue.length;
		this.command = (byte) cmd;

		this.area = (byte) area;
		this.expire = 0;
		CRC32 crc32 = new CRC32(new Object[] { command, keyLength, dataLength,
				this.area, expire, keyValue }, this.convertor);
		this.crc = crc32.getValue();

	}

	public long getId() {
		return this.sendId;
	}

	/**
	 * Writes header and body in the order the CRC was built, and rethrows an IOException from the
	 * stream as TDBMDataConvertException; one 5-byte key gives 8 + 4 + 4 + 16 = 32 bytes.
	 */
	public byte[] toBytes() throws TDBMDataConvertException, TDBMDataSendingException {
		try {
			log(logger, "sending bytes:");
			ByteArrayOutputStream outs = new ByteArrayOutputStream();
			outs.write(this.convertor.convert8Bytes(sendId));
			log(logger, "id:", convertor.convert8Bytes(sendId));
			outs.write(this.convertor.convertFourBytes(length));
			log(logger, "len:", convertor.convertFourBytes(length));
			outs.write(this.convertor.convertFourBytes(crc));
			log(logger, "crc:", convertor.convertFourBytes(crc));
			outs.write(command);
			log(logger, "cmd:", command);
			outs.write(keyLength);
			log(logger, "key len:", keyLength);
			outs.write(this.convertor.convertFourBytes(dataLength));
			log(logger, "data len:", convertor.convertFourBytes(dataLength));
			outs.write(area);
			log(logger, "area:", area);
			outs.write(this.convertor.convertFourBytes(expire));
			log(logger, "expire", convertor.convertFourBytes(expire));
			// Null only for the keyless constructor, which then sends no key bytes.
			if (keyValue != null) {
				outs.write(keyValue);
				log(logger, "key value:", keyValue);
			}
			// Each extra key goes out as a 4-byte length and then its bytes, matching the loop
			// that counted them into length and CRC.
			if (keyList != null && keyList.size() > 1) {
				int n = keyList.size();
				for (int i = 1; i < n; i++) {
					byte[] tmpKeyBytes = convertor.convertKey(keyList.get(i));
					outs.write(convertor.convertFourBytes(tmpKeyBytes.length));
					log(logger, "key len", convertor.convertFourBytes(tmpKeyBytes.length));
					outs.write(tmpKeyBytes);
					log(logger, "key value", tmpKeyBytes);
				}
			}
			outs.flush();
			byte[] bytes = outs.toByteArray();
			log(logger, "sending bytes len", bytes.length);
			outs.close();
			return bytes;
		} catch (IOException e) {
			throw new TDBMDataConvertException(e);
		}
	}

	private static final Logger logger = Logger.getLogger(GetSendPacket.class);

	/**
	 * Each overload returns at once unless debug is enabled, so no strings are built otherwise;
	 * this one prints bytes as signed decimals separated by spaces.
	 */
	private static void log(Logger logger, String title, byte[] bytes) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug(title);
		String line = "";
		for (byte b : bytes) {
			line += (b + " ");
		}
		logger.debug(line);
	}

	private static void log(Logger logger, String title) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug(title);
	}

	/**
	 * Title and value are joined with a colon, so a title that already ends in one, such as
	 * "cmd:", prints two.
	 */
	private static void log(Logger logger, String title, byte b) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug(title + ":" + b);
	}

	private static void log(Logger logger, String title, int i) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug(title + ":" + i);
	}
}
