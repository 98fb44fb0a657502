/* Stand-in for the tair cache client's manager type; callers only hold it and cast it to
   impl.DefaultTairManager. */
package com.taobao.tair;

public interface TairManager {
    String getGroupName();
}
