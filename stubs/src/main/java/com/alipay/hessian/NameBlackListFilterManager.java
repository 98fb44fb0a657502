/* Stand-in for the class-name blacklist of Hessian deserialization: a class whose name starts with
 * a listed prefix must not be built. */
package com.alipay.hessian;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NameBlackListFilterManager {

    private static volatile List<String> blackList = Collections.emptyList();

    public static void rebuildBlackList(List<String> names) {
        List<String> list = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                if (name != null && name.trim().length() > 0) {
                    list.add(name.trim());
                }
            }
        }
        blackList = Collections.unmodifiableList(list);
    }

    public static boolean isBlocked(String className) {
        for (String prefix : blackList) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
