/*
 * Keeps a per-thread Entry slot in a static ThreadLocal. open and close each reset the calling
 * thread's slot to null, so threads never see each other's state.
 */
package com.alipay.sofa.service.hsf.service.ctx.invoke;

import java.io.Serializable;

/**
 * 维护当前线程调用上下文的描述对象
 */
public class Invoker implements Serializable {
	private static final long serialVersionUID = 5470166623468993126L;
	private static final ThreadLocal<Entry> entryStack= new ThreadLocal<Entry>();
	public static void open(){//打开对象的上下文
		entryStack.set(null);
	}
	public static void recevieIn(){//进入请求的对象
		
	}
	public static void recevieOut(){//从请求的对象出来
		
	}
	public static void requestIn(){//封装进请求
		
	}
	public static void requestOut(){//封装完请求
		
	}
	public static void close(){//关闭对象的上下文
		entryStack.set(null);
	}
	
}
