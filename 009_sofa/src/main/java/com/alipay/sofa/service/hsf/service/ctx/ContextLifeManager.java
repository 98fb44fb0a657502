/*
 * Keeps three per-thread slots: the context of the call being handled, web context info staged
 * ahead of it, and a list of DAO records. Outgoing headers are derived from these slots.
 * checkEntrance installs the inbound context when a call starts, clearing leftovers and merging
 * any staged web info. checkExit creates and stores a root context if none exists, then builds a
 * fresh header object per outgoing call whose invoke id is the parent id plus an increasing
 * per-thread index. The query methods only read the slot, and the JSON methods wrap entry and exit
 * for string-carried headers.
 */
package com.alipay.sofa.service.hsf.service.ctx;

import com.alipay.sofa.rpc.core.util.NetworkAddressUtil;
import com.alipay.sofa.service.api.route.DalInfo;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.util.CycleDetectionStrategy;

@Deprecated
public class ContextLifeManager {
    /**
     * Placeholder written where a value is absent, such as the callee timeout.
     */
    public static final String EMPTY_INSTEAD = "-";

    /**
     * Resets this thread's context and DAO list first, so state from an earlier call on a pooled
     * thread cannot leak in. A null argument gets a new context with a random invoke id. Staged
     * web info is moved onto the headers and cleared, so it is consumed once.
     */
    @Deprecated
    public static void checkEntrance(UniformContextHeaders callerHeaders) {
        //do fresh everytime;
        UniformContextHeadersLocal.set(null);
        clearDaoThreadLocal();
        if (callerHeaders == null) {
            callerHeaders = createNewContext();
        }

        WebUniformContextInfo winfo = WebUniformContextHeadersLocal.get();
        if (winfo != null) {
            callerHeaders.setWebInfo(winfo);

            //invalidate web local
            WebUniformContextHeadersLocal.set(null);
        }

        UniformContextHeadersLocal.set(callerHeaders);
    }

    /**
     * Staged info is read by the next createNewContext and consumed by the next checkEntrance.
     */
    @Deprecated
    public static void setWebUniformContextHeadersLocal(
                                                        WebUniformContextInfo winfo) {
        WebUniformContextHeadersLocal.set(winfo);
    }

    /**
     * A context created here is not stored, so repeated calls with no bound context each return a
     * different invoke id.
     */
    @Deprecated
    public static UniformContextHeaders checkExecuteQuery() {
        UniformContextHeaders callerHeaders = UniformContextHeadersLocal.get();
        if (callerHeaders == null) {
            callerHeaders = createNewContext();
        }
        return callerHeaders;
    }

    /**
     * Silently does nothing when no context is bound or it has no callee.
     */
    @Deprecated
    public static void setTransientInvokeInfo(TransientInvokeInfo info) {
        UniformContextHeaders callerHeaders = UniformContextHeadersLocal.get();
        if (callerHeaders != null) {
            if (callerHeaders.getCallee() != null) {
                callerHeaders.getCallee().setInvokeInfo(info);
            }
        }


    }

    /**
     * Parses the JSON text with json-lib into UniformContextHeaders and then follows the same path
     * as checkEntrance.
     */
    @Deprecated
    public static void checkEntranceWithJson(String callerHeadersJson) {
        JSONObject jb = JSONObject.fromObject(callerHeadersJson);
        UniformContextHeaders callerHeaders = (UniformContextHeaders) JSONObject.toBean(jb,
            UniformContextHeaders.class);

        checkEntrance(callerHeaders);

    }

    /**
     * 创建JSON序列化格式的上下文
     */
    @Deprecated
    public static String checkExitWithJson(String uniqueName, String ipGroup, String protocol, String invokeType,
                                           String... others) {
        //完整的context
        UniformContextHeaders callerHeaders = checkExit(uniqueName, ipGroup, protocol, invokeType, others);

        //序列化之前设置，标示生成每个对象的方式
        callerHeaders.setFrom_msg(true);

        // Default excludes stay active, and LENIENT cycle detection makes a reference cycle
        // serialize without an exception. Properties named currentCoordinate and invokeInfo are
        // left out of the text.
        JsonConfig config = new JsonConfig();
        config.setIgnoreDefaultExcludes(false);
        config.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);

        config.setExcludes(new String[] { "currentCoordinate", "invokeInfo" });
        JSONObject json = JSONObject.fromObject(callerHeaders, config);
        if (json != null) {
            return json.toString();
        } else {
            return null;
        }

    }

    /**
     * 创建仅包含必须的信息的上下文信息
     * uniqueName 是服务名工程名全称
     * ipGroup 是 本次要访问的服务分组name
     * others 第一个元素为本应用名
     */
    @Deprecated
    public static UniformContextHeaders checkExit(String uniqueName, String ipGroup, String protocol,
                                                  String invokeType,
                                                  String... others) {

        // With no inbound context, as on a call that starts on this thread, a root is created and
        // stored, so later exits on the same thread share its invoke id and index.
        UniformContextHeaders callerHeaders = UniformContextHeadersLocal.get();
        if (callerHeaders == null) {
            callerHeaders = createNewContext();
            callerHeaders.setServiceUniqueName(uniqueName);

            callerHeaders.getCallee().setSid(uniqueName);
            callerHeaders.getCallee().setTimeout(EMPTY_INSTEAD);

            //set groupId
            if (!Strings.isNullOrEmpty(ipGroup)) {
                callerHeaders.setIpGroup(ipGroup);
            }
            UniformContextHeadersLocal.set(callerHeaders);
        }

        //重新创建一个
        UniformContextHeaders headers = new UniformContextHeaders();
        // The parent's invoke id is kept as-is only for route-service calls; other calls replace
        // it below.
        headers.setInvokeId(callerHeaders.getInvokeId());

        if (!Strings.isNullOrEmpty(protocol)) {
            headers.setProtocol(protocol);
        }

        if (!Strings.isNullOrEmpty(invokeType)) {
            headers.setInvokeType(invokeType);
        }

        // Defaults to the parent's ip group; for non-route calls it is replaced by the ipGroup
        // argument, even when that argument is null.
        headers.setIpGroup(callerHeaders.getIpGroup());
        if (callerHeaders.getWebInfo() != null) {
            headers.setWebInfo(callerHeaders.getWebInfo());
        }

        //calls to the route service do not advance the invoke index
        if (uniqueName.indexOf("com.alipay.sofaroute.service.facade.RouteFacade") == -1) {
            // uniqueName must be non-null for the indexOf check above. The parent's index moves on
            // each outgoing call, so if it becomes 3, parent id "u" gives child id "u_3".
            callerHeaders.increaseIndex();

            headers.setInvokeId(callerHeaders.getInvokeId() + "_" + callerHeaders.getIndex());

            //重新设置新的分组
            headers.setIpGroup(ipGroup);

            WebUniformContextInfo winfo = callerHeaders.getWebInfo();
            if (winfo != null) {
                headers.setWebInfo(winfo);
            }
        }

        // The header format version is fixed and not taken from the parent.
        headers.setVersion("2.1");
        //caller
        Caller caller = new Caller();
        // The caller block always describes this host, regardless of the inbound context.
        caller.setIp(getSysIp());
        caller.setHostName(getSysHostName());

        // Only others[0] is read; with no extra arguments the caller app name stays unset.
        if (others.length > 0)
            caller.setAppName(others[0]);
        caller.setRequestTime(CtxUtils.getCurrentTime());
        headers.setCaller(caller);

        //callee
        String calleeSid = uniqueName;
        // A new callee each time, with the target service as sid and the placeholder timeout.
        Callee callee = new Callee();
        callee.setSid(calleeSid);
        callee.setTimeout(EMPTY_INSTEAD);
        headers.setCallee(callee);
        return headers;
    }

    /**
     * Can return null; unlike checkExecuteQuery, it never creates a context.
     */
    @Deprecated
    public static UniformContextHeaders checkAPIQuery() {
        return UniformContextHeadersLocal.get();

    }

    /**
     * Starts from all-placeholder headers with a random UUID as invoke id. If web info is staged
     * and maps its uid to a non-empty bti, the id becomes "bti:uuid", and the web info and its ip
     * group are copied in. Nothing is stored or cleared here.
     */
    @Deprecated
    public static UniformContextHeaders createNewContext() {
        UniformContextHeaders callerHeaders = CtxUtils.createUniformContextHeaders();
        String invokerId = CtxUtils.getUUID();

        WebUniformContextInfo winfo = WebUniformContextHeadersLocal.get();
        if (winfo != null) {
            String bti = WebUniformContextInfo.getBtiByUid(winfo.getUid());
            if (!Strings.isNullOrEmpty(bti)) {
                callerHeaders.setInvokeId(bti + ":" + invokerId);
            } else {
                callerHeaders.setInvokeId(invokerId);
            }
            callerHeaders.setWebInfo(winfo);
            callerHeaders.setIpGroup(winfo.getIpGroup());
        } else {
            callerHeaders.setInvokeId(invokerId);
        }

        return callerHeaders;
    }

    private static String getSysIp() {
        return NetworkAddressUtil.getLocalIP();
    }

    private static String getSysHostName() {
        return NetworkAddressUtil.getLocalHostName();
    }

    @Deprecated
    public static class WebUniformContextHeadersLocal {
        /**
         * Members are private, so only the enclosing manager can reach this slot.
         */
        private static final ThreadLocal<WebUniformContextInfo> uch = new ThreadLocal<WebUniformContextInfo>();

        private static WebUniformContextInfo get() {
            return uch.get();
        }

        private static void set(WebUniformContextInfo contextHeaders) {
            uch.set(contextHeaders);
        }
    }

    @Deprecated
    public static class UniformContextHeadersLocal {
        private static final ThreadLocal<UniformContextHeaders> uch = new ThreadLocal<UniformContextHeaders>();

        private static UniformContextHeaders get() {
            return uch.get();
        }

        private static void set(UniformContextHeaders contextHeaders) {
            uch.set(contextHeaders);
        }
    }

    @Deprecated
    public static class DAOInfoContextLocal {
        /**
         * One list per thread, created on first add.
         */
        private static final ThreadLocal<List<DalInfo>> dtl = new ThreadLocal<List<DalInfo>>();

        private static List<DalInfo> get() {
            return dtl.get();
        }

        /**
         * Lazily creates and stores the list, so records added on the same thread build up until
         * clear.
         */
        private static void addDAOInfo(DalInfo dinfo) {
            //set with default value
            List<DalInfo> dset = dtl.get();
            if (dset == null) {
                dset = new ArrayList<DalInfo>();
                dtl.set(dset);
            }
            dset.add(dinfo);

        }

        private static void clear() {
            // remove() drops the thread's entry entirely, so the next add starts a new list.
            dtl.remove();
        }
    }

    /**
     * Returns null when nothing has been added since the last clear.
     */
    @Deprecated
    public static List<DalInfo> getDalInfoSetLocal() {
        return DAOInfoContextLocal.get();
    }

    @Deprecated
    public static void addDaoInf(DalInfo daoinfo) {
        DAOInfoContextLocal.addDAOInfo(daoinfo);
    }

    @Deprecated
    public static void clearDaoThreadLocal() {
        DAOInfoContextLocal.clear();
    }
}
