/*
 * Updates a server config list in place. Old entries equal to some new entry stay where they are,
 * the others are overwritten in order by unmatched new entries, and any new entries left over are
 * appended. execute locks the old list and has doMatch flag matches and strip them from the new
 * list. It then uses one iterator over the rest for both replacing and appending.
 */
package com.alipay.sofa.platform.cache.strategry.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.strategry.TDBMServerListResetStrategy;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * server列表修改策略。替换原列表中找不到匹配项的server，并追加新列表中剩余的server.
 * 
 * 
 */
public class TDBMServerListReplaceAndAddStrategy implements TDBMServerListResetStrategy {

    private static final Logger logger = Logger.getLogger(TBCacheManager.class);

    /*
     * 策略是：原列表中没有匹配项的server按顺序被新列表中未匹配的项替换。
     * 如果新列表中的剩余项比需要替换的多的话，会增加列表的长度。
     */
    public boolean execute(List<TDBMServerConfig> oldServerList, List<TDBMServerConfig> newServerList) {
        int replaced = 0;
        synchronized (oldServerList) {
            //flag:该数组的元素值代表原server_config列表中是否有与新列表中项相同的项，0表示无相同项，1表示有。
            int[] flag = new int[oldServerList.size()];
            // doMatch shrinks the caller's newServerList; for example, old [A,B,C] with new
            // [C,D,A,E] gives flags [1,0,1] and leaves new as [D,E].
            doMatch(oldServerList, newServerList, flag);
            //到这儿为止，flag[x]=0的代表了需要替换（原list中的项找不到与新list中的项相同的项）的server。
            Iterator item = newServerList.iterator();
            int n = oldServerList.size();
            TDBMServerConfig target;
            // One iterator feeds the replacements and then the appends, so B becomes D and E is
            // appended, giving [A,D,C,E]; with too few leftovers, item.next() throws
            // NoSuchElementException after the earlier slots were already replaced.
            for (int i = 0; i < n; i++) {
                if (flag[i] <= 0) {
                    // A fresh TDBMServerConfig is built for each entry, so the old list never
                    // holds the new list's own objects.
                    target = new TDBMServerConfig(((TDBMServerConfig) item.next()));
                    logger.info("the server :" + oldServerList.get(i) + " is replace by :" + target);
                    oldServerList.set(i, target);
                    replaced++;
                }
            }
            //如果新列表长度比原列表长，那么将新列表的剩余项添加到原列表。
            int added = 0;
            while (item.hasNext()) {
                target = new TDBMServerConfig(((TDBMServerConfig) item.next()));
                oldServerList.add(target);
                logger.info("added server:" + target);
                added++;
            }
            //至此，原server列表处理完毕。
            logger.info(replaced + " servers was been replaced and " + added
                        + " servers was been added.");
            return true;
        }
    }

    /**
     * flag:该数组的元素值代表原server_config列表中是否有与新列表中项相同的项，0表示无相同项，1表示有。
     * 匹配到的项会从newServerList中删除
     * 
     * @param oldServerList
     * @param newServerList
     * @param flag
     */
    private void doMatch(List<TDBMServerConfig> oldServerList,
                         List<TDBMServerConfig> newServerList, int[] flag) {
        int n = oldServerList.size();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < newServerList.size();) {
                Object newServer = newServerList.get(j);
                Object oldServer = oldServerList.get(i);
                // Null entries never match, so a null old slot is later replaced.
                if (newServer == null || oldServer == null) {
                    j++;
                    continue;
                }
                if (newServer.equals(oldServer)) {
                    /*找到相同项,删除新列表中的该项以防重复匹配
                     */
                    newServerList.remove(j);
                    flag[i]++;
                    // Break after one match so each old entry consumes at most one new entry;
                    // flags stay 0 or 1.
                    break;
                } else {
                    j++;
                }
            }
        }
    }

}
