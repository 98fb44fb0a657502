package com.alipay.sofa.service.api.route;

import java.io.Serializable;

/**
 * A data-access call recorded on the thread's uniform context.
 */
public class DalInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
