/* Stand-in for the SM2 fork's BigIntegers (cn.edu.sjtu.loccs.bouncycastle): hands on to the public bouncycastle one. */
package cn.edu.sjtu.loccs.bouncycastle.util;

import java.math.BigInteger;

public final class BigIntegers {

    public static BigInteger fromUnsignedByteArray(byte[] buf) {
        return org.bouncycastle.util.BigIntegers.fromUnsignedByteArray(buf);
    }
}
