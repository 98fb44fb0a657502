/* Stand-in for the SM2 fork's Hex encoder (cn.edu.sjtu.loccs.bouncycastle): hands on to the public bouncycastle one. */
package cn.edu.sjtu.loccs.bouncycastle.util.encoders;

public class Hex {

    public static String toHexString(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
