/*
 * Computes a table-driven CRC over bytes fed in order, converting ints and longs to bytes through
 * the supplied Convertor before hashing. The running value starts at zero unless an update(init,
 * ...) overload seeds it, and getValue returns it with no final step. Two sides therefore agree
 * only when they feed the same bytes in the same order from the same start.
 */
package com.alipay.sofa.platform.cache.data;

public class CRC32 {

    int crc = 0;
    private Convertor convertor;

    /**
     * Checksums a put packet's fields in a fixed order. keyLen is narrowed to one byte; every
     * other field goes through the overload that matches its declared type.
     */
    CRC32(PutSendPacket sp, Convertor convertor) {
        this.convertor = convertor;
        update(sp.cmd);
        update((byte) sp.keyLen);
        update(sp.dataLen);

        update(sp.area);
        update(sp.expired);
        update(sp.keyBytes);
        update(sp.dataBytes);
    }

    public CRC32(Convertor convertor) {
        this.convertor = convertor;
    }

    final static int[] CRC_TABLE = new int[256];

    //标准CRC32查找表（多项式0xEDB88320）
    static {
        // Each entry is its byte index shifted right eight times, with the constant XORed in
        // whenever a one bit drops off.
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xEDB88320;
                } else {
                    crc = crc >>> 1;
                }
            }
            CRC_TABLE[i] = crc;
        }
    }


    CRC32(Object[] arg, Convertor convertor) {
        this.convertor = convertor;
        // Nulls and elements of any other type are skipped and leave the checksum unchanged.
        for (Object obj : arg) {
            if (obj instanceof byte[]) {
                update((byte[]) obj);
            } else if (obj instanceof Byte) {
                update((byte) obj);
            } else if (obj instanceof Integer) {
                update(((Integer) obj).intValue());
            } else if (obj instanceof Long) {
                update(((Long) obj).longValue());
            }
        }
    }

    public void update(byte[] buffers) {
        for (int i = 0; i < buffers.length; i++) {
            // XORs each byte into the low eight bits of the running value to pick a table entry,
            // then XORs that entry into the value shifted right by one byte.
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ buffers[i]) & 0xff];
        }
        crc = crc & (~0);
    }

    public void update(byte b) {
        crc = ((crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xff]) & (~0);
    }

    public void update(int value) {
        byte[] arg = convertor.convertFourBytes(value);
        update(arg);
    }

    public void update(long value) {
        byte[] arg = convertor.convert8Bytes(value);
        update(arg);
    }

    /**
     * Replaces the running value with the seed before hashing, so a checksum can continue from an
     * earlier getValue result.
     */
    public void update(int _init_, byte[] buffers) {
        crc = _init_;

        update(buffers);
    }

    public void update(int _init_, byte b) {
        crc = _init_;
        update(b);
    }

    public int getValue() {
        return crc;
    }


    private static void showBits(int a) {
        System.out.println(Integer.toBinaryString(a));

        int b = a;
        for (int i = 0; i < 32; i++) {
            if ((b & 1) == 1) {
                System.out.print(i + " ");
            }
            b = b >>> 1;
        }

        b = a;
        System.out.println();
        for (int i = 0; i < 32; i++) {
            if ((b & 0x80000000) == 0x80000000) {
                System.out.print(i + " ");
            }
            b = b << 1;
        }
        System.out.println();
    }

}
