/* Stand-in for the SM2 fork's KeyFactory (cn.edu.sjtu.loccs.bouncycastle): builds SM2 keys from their specs. */
package cn.edu.sjtu.loccs.bouncycastle.jcajce.provider.asymmetric.sm2;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public class SM2KeyFactorySpi extends KeyFactorySpi {

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof SM2PublicKeySpec) {
            return new SM2PublicKey((SM2PublicKeySpec) keySpec);
        }
        throw new InvalidKeySpecException("unsupported key spec: " + keySpec);
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        if (keySpec instanceof SM2PrivateKeySpec) {
            return new SM2PrivateKey((SM2PrivateKeySpec) keySpec);
        }
        throw new InvalidKeySpecException("unsupported key spec: " + keySpec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
                                                                                throws InvalidKeySpecException {
        // Every key and spec class is refused here, so KeyFactory.getKeySpec through this stub
        // always throws.
        throw new InvalidKeySpecException("unsupported");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Translation always throws as well, even for an SM2 key this factory made.
        throw new InvalidKeyException("unsupported");
    }
}
