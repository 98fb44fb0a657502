/* Stand-in for the Hessian 1 input of the TB remoting client. */
package com.taobao.remoting.serialize.impl.hessian;

import com.caucho.hessian.io.HessianInput;

import java.io.InputStream;

public class HessianInputFix extends HessianInput {

    public HessianInputFix(InputStream is) {
        super(is);
    }
}
