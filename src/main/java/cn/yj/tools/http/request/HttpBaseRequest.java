/*
 * Modifies every dispatched request: it adds a fixed "key" entry to params, sets a new random UUID
 * "token" header, and prints params.
 */
package cn.yj.tools.http.request;

import cn.yj.tools.http.enums.ReqMethod;

import java.util.Map;
import java.util.UUID;

public class HttpBaseRequest extends AbstractRequest {

    @Override
    public void before(Map<String, Object> params, Map<String, String> heads, final ReqMethod reqMethod) {
        // params is null when called through httpPost(reqUrl).
        if (params != null)
            params.put("key", "value");
        heads.put("token", UUID.randomUUID().toString());
        System.out.println(params);
    }
}
