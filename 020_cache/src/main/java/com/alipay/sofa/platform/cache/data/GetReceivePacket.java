/*
 * Reads one get response from a stream and parses it into key and value pairs. The frame holds an
 * id that must be the request id plus one, a body length, an expected CRC, and the body. The body
 * is checked against a fresh CRC32 before parsing. It holds a pair count followed by a
 * length-prefixed key and a length-prefixed value for each pair, and each value is turned into an
 * object by the Convertor. Any mismatch or out-of-range length throws.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.exception.TDBMDataReceivingException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetReceivePacket {
    private static final Logger logger =
            Logger.getLogger(GetReceivePacket.class);

    List<Object> res = new ArrayList<Object>();
    private int pairCount = 0;

    public int getPairCount() {
        return pairCount;
    }

    public GetReceivePacket(InputStream ins, long sendId, Convertor convertor) throws TDBMBaseException, IOException {
        long id = convertor.readLong(ins);
        // Example: a request sent with id 41 must be answered with id 42; any other id aborts with
        // IOException.
        if (id != sendId + 1) {
            throw new IOException("received recv id error. id=" + id + ",sendId=" + (sendId + 1));
        }

        // The length is bounded before the body buffer is allocated.
        int len = convertor.readInt(ins);

        if (len <= 1) {
            throw new TDBMDataReceivingException("expected data receiving length can not be less than 1");
        } else if (len >= TDBMConst.RECEIVED_DATA_MAX_LEN) {
            throw new TDBMDataReceivingException("expected data receiving length or more than 1048576");
        }

        int expectedCRC = convertor.readInt(ins);

        byte[] bytes = new byte[len];
        int read = convertor.readBytes(ins, bytes);

        if (read != len) {
            throw new TDBMDataReceivingException("read data error.");
        }

        // The CRC is computed from zero over the body only, not over the id, length or CRC header
        // fields.
        CRC32 crc32 = new CRC32(convertor);
        crc32.update(bytes);
        int crc = crc32.getValue();

        if (expectedCRC != crc) {
            throw new TDBMDataReceivingException("crc erorr.");
        } else {
            int parsePos = 0;
            // Lengths 2 and 3 pass the check above but cannot hold the pair count.
            if (len < 4) {
                throw new TDBMDataReceivingException("read data error.");
            }
            this.pairCount = convertor.toInt(bytes, 0);
            parsePos += 4;

            // Every pair needs at least two four-byte lengths. A 20-byte body therefore allows at
            // most (20 - 4) / 8 = 2 pairs, and larger counts are rejected before any pair is read.
            if (pairCount < 0 || pairCount > (len - parsePos) / 8) {
                throw new TDBMDataReceivingException("invalid pair count: " + pairCount);
            }

            for (int i = 0; i < pairCount; i++) {
                //读取key
                if (len - parsePos < 4) {
                    throw new TDBMDataReceivingException("read data error.");
                }
                int keyLen = convertor.toInt(bytes, parsePos);
                parsePos += 4;

                // Checked against the bytes left, so the copy below stays inside the body.
                if (keyLen < 0 || keyLen > len - parsePos) {
                    throw new TDBMDataReceivingException("invalid key length: " + keyLen);
                }

                byte[] key = new byte[keyLen];
                System.arraycopy(bytes, parsePos, key, 0, keyLen);
                parsePos += keyLen;

                if (len - parsePos < 4) {
                    throw new TDBMDataReceivingException("read data error.");
                }
                int dataLen = convertor.toInt(bytes, parsePos);
                parsePos += 4;

                if (dataLen < 0 || dataLen > len - parsePos) {
                    throw new TDBMDataReceivingException("invalid data length: " + dataLen);
                }

                byte[] data = new byte[dataLen];
                System.arraycopy(bytes, parsePos, data, 0, dataLen);
                parsePos += dataLen;

                // Bytes after the last announced pair are ignored.
                res.add(new Pair(key, convertor.bytes2Object(data)));
            }
        }
    }

    /**
     * Returns the internal list itself, holding Pair objects in the order they appeared in the
     * body.
     */
    public List getResult() {
        return res;
    }
}
