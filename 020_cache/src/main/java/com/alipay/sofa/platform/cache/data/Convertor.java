/*
 * Converts numbers, cache keys and cache values to and from the byte forms the cache protocol
 * uses. Subclasses supply readObject and writeObject only for values that are neither strings nor
 * byte arrays. convertData wraps a value behind a one-byte header and may gzip it, and
 * bytes2Object reads that header first to undo both steps. readInt and readLong depend on
 * readBytes to fill a buffer across partial reads and then assemble it with toInt.
 * convertFourBytes and convert8Bytes do the reverse on the write side, and keys leave through
 * convertKey and come back through keybytes2Object.
 */
package com.alipay.sofa.platform.cache.data;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.exception.TDBMDataConvertException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 对象与字节之间的转换器。
 * 
 * Numbers go on the wire in network byte order (big-endian). Keys are sent as their UTF-8 text
 * (byte arrays as they are). Data starts with one DATA_HEADER_* flag byte: strings and byte
 * arrays are sent as they are, other objects through writeObject of the subclass, and data
 * longer than DATA_COMPRESS_THRESHOLD is gzipped with the DATA_HEADER_COMPRESS bit set.
 */
public abstract class Convertor {

    private static final String CHARSET = "UTF-8";

    public abstract Object readObject(byte[] bytes);

    public abstract byte[] writeObject(Object obj);

    public long readLong(InputStream ins) throws IOException {
        byte[] bytes = new byte[8];
        // A short count means the stream ended before eight bytes arrived, so this fails instead
        // of returning a partly filled value.
        if (readBytes(ins, bytes) != 8) {
            throw new EOFException();
        }
        // The low word is masked with 0xffffffffL so a negative int is not sign-extended over the
        // high half; bytes 00 00 00 01 FF FF FF FF give (1 << 32) | 0xFFFFFFFF = 8589934591.
        return ((long) toInt(bytes, 0) << 32) | (toInt(bytes, 4) & 0xffffffffL);
    }

    public int readInt(InputStream ins) throws IOException {
        byte[] bytes = new byte[4];
        if (readBytes(ins, bytes) != 4) {
            throw new EOFException();
        }
        return toInt(bytes, 0);
    }

    /**
     * Reads until the array is full or the stream ends, and returns the number of bytes read.
     */
    public int readBytes(InputStream ins, byte[] bytes) throws IOException {
        int read = 0;
        while (read < bytes.length) {
            // InputStream.read may deliver fewer bytes than asked for, so the offset moves forward
            // until the array is full; a negative count means end of stream.
            int n = ins.read(bytes, read, bytes.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    public int toInt(byte[] bytes, int pos) {
        // Each byte is masked with 0xff so a signed byte does not fill the higher bits; bytes 01
        // 02 03 04 give 0x01020304 = 16909060.
        return ((bytes[pos] & 0xff) << 24) | ((bytes[pos + 1] & 0xff) << 16)
               | ((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff);
    }

    public byte[] convertFourBytes(int value) {
        // Unsigned shifts take each byte from the top down, and the cast keeps only the low 8
        // bits, so 258 becomes 00 00 01 02.
        return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
                (byte) value };
    }

    public byte[] convert8Bytes(long value) {
        byte[] bytes = new byte[8];
        // The high 32 bits go first and the low 32 bits follow, which matches the order readLong
        // expects.
        System.arraycopy(convertFourBytes((int) (value >>> 32)), 0, bytes, 0, 4);
        System.arraycopy(convertFourBytes((int) value), 0, bytes, 4, 4);
        return bytes;
    }

    public byte[] convertKey(Object key) throws TDBMDataConvertException {
        if (key == null) {
            throw new TDBMDataConvertException("key can not be null.");
        }
        try {
            // Any key that is not a byte array goes through toString, so the Integer 42 becomes
            // the two bytes of "42". The length limit below applies to the encoded bytes, so a
            // multi-byte character counts more than once.
            byte[] bytes = key instanceof byte[] ? (byte[]) key : key.toString().getBytes(
                CHARSET);
            if (bytes.length > TDBMConst.CACHE_KEY_MAX_LEN) {
                throw new TDBMDataConvertException("key too long: " + bytes.length);
            }
            return bytes;
        } catch (IOException e) {
            throw new TDBMDataConvertException(e);
        }
    }

    public Object keybytes2Object(byte[] bytes) throws TDBMDataConvertException {
        try {
            // Keys always come back as String, even when they were sent as a byte array or as some
            // other object.
            return new String(bytes, CHARSET);
        } catch (IOException e) {
            throw new TDBMDataConvertException(e);
        }
    }

    public byte[] convertData(Object data) throws TDBMDataConvertException {
        if (data == null) {
            throw new TDBMDataConvertException("data can not be null.");
        }
        try {
            int flag;
            byte[] bytes;
            if (data instanceof byte[]) {
                flag = TDBMConst.DATA_HEADER_BYTE_ARRAY;
                bytes = (byte[]) data;
            } else if (data instanceof String) {
                flag = TDBMConst.DATA_HEADER_STRING;
                bytes = ((String) data).getBytes(CHARSET);
            } else {
                // Every other type depends on the subclass serializer, and bytes2Object passes
                // such data back to readObject.
                flag = TDBMConst.DATA_HEADER_SERILIZABLED;
                bytes = writeObject(data);
            }
            // Compression is decided on the uncompressed length and needs it to be strictly
            // greater than the threshold. close() writes the gzip trailer, and without it
            // toByteArray would return a truncated stream.
            if (bytes.length > TDBMConst.DATA_COMPRESS_THRESHOLD) {
                flag |= TDBMConst.DATA_HEADER_COMPRESS;
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream zos = new GZIPOutputStream(zipped);
                zos.write(bytes);
                zos.close();
                bytes = zipped.toByteArray();
            }
            // The limit counts the flag byte as well as the possibly compressed payload.
            if (bytes.length + 1 > TDBMConst.CACHE_DATA_MAX_LEN) {
                throw new TDBMDataConvertException("data too long: " + bytes.length);
            }
            byte[] res = new byte[bytes.length + 1];
            res[0] = (byte) flag;
            System.arraycopy(bytes, 0, res, 1, bytes.length);
            return res;
        } catch (RuntimeException e) {
            throw new TDBMDataConvertException(e);
        } catch (IOException e) {
            throw new TDBMDataConvertException(e);
        }
    }

    public Object bytes2Object(byte[] bytes) throws TDBMDataConvertException {
        // Null or empty input means there is no value, so it returns null instead of failing.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            int flag = bytes[0];
            // Skips the header byte, so only the payload is read, and is gunzipped when the
            // compress bit is set.
            InputStream ins = new ByteArrayInputStream(bytes, 1, bytes.length - 1);
            if ((flag & TDBMConst.DATA_HEADER_COMPRESS) != 0) {
                ins = new GZIPInputStream(ins);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read stops returning data.
            for (int n = ins.read(buf); n > 0; n = ins.read(buf)) {
                out.write(buf, 0, n);
            }
            byte[] data = out.toByteArray();
            // The string bit is tested before the serialized bit, and a header with neither bit
            // set gives back the raw payload bytes.
            if ((flag & TDBMConst.DATA_HEADER_STRING) != 0) {
                return new String(data, CHARSET);
            } else if ((flag & TDBMConst.DATA_HEADER_SERILIZABLED) != 0) {
                return readObject(data);
            }
            return data;
        } catch (RuntimeException e) {
            throw new TDBMDataConvertException(e);
        } catch (IOException e) {
            throw new TDBMDataConvertException(e);
        }
    }
}
