/* Stand-in for the security library's operation role type, which no registry serves. Callers
   only test array component types against it. */
package com.alipay.common.lang.security;

import java.io.Serializable;

public interface OperationRole extends Serializable {
}
