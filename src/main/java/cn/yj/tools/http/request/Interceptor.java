/*
 * Hook run before each request that getResult dispatches; by default it does nothing.
 */
package cn.yj.tools.http.request;

import cn.yj.tools.http.enums.ReqMethod;

import java.util.Map;

public interface Interceptor {
    default void before(Map<String, Object> params, Map<String, String> heads, final ReqMethod reqMethod) {

    }
}
