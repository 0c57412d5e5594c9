/*
 * Turns URL, parameter and header maps into HTTP calls and returns the body as an InputStream, a
 * String, or a JSON Map. Most helpers go through getResultMap, which calls getResultString, which
 * calls getResult; getResult runs the before hook and then dispatches by ReqMethod to the
 * inherited per-method calls. The body is read as UTF-8 and passed through filterResult, and the
 * response is closed in a finally block. httpGetInput and the form-data helpers skip the before
 * hook. Timeout settings are built on first use and then kept.
 */
package cn.yj.tools.http.request;

import cn.yj.tools.http.enums.ReqMethod;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public abstract class AbstractRequest extends Response implements Interceptor {
    /**
     * Both values are in milliseconds, because Apache RequestConfig timeouts take milliseconds.
     */
    private static final Integer CONNECT_TIMEOUT = 5000, READ_TIMEOUT = 5000;
    /**
     * Stays null until the first httpRequestConfig call unless a config was given to the
     * constructor; after that the same instance is returned.
     */
    private RequestConfig requestConfig;

    public AbstractRequest() {
    }

    public AbstractRequest(RequestConfig requestConfig) {
        this.requestConfig = requestConfig;
    }

    @Override
    protected RequestConfig httpRequestConfig() {
        if (requestConfig == null) {
            // Socket and connection-request timeouts use READ_TIMEOUT and the connect timeout uses
            // CONNECT_TIMEOUT, so every one of them is 5000 ms.
            requestConfig = RequestConfig.custom().setSocketTimeout(READ_TIMEOUT).setConnectTimeout(CONNECT_TIMEOUT)
                    .setConnectionRequestTimeout(READ_TIMEOUT).build();
        }
        return requestConfig;
    }


    /**
     * Uses the headers argument as given and does not look for a "headers" entry in params.
     */
    public Map<String, Object> httpSend(String reqUrl, ReqMethod reqMethod, Map<String, Object> params, Map<String, String> headers) throws Exception {
        return getResultMap(reqUrl, params, headers, reqMethod);
    }

    public InputStream httpSendGetFile(String reqUrl, Map<String, Object> params) throws Exception {
        // params must not be null. A "headers" entry is cast to HashMap, so any other Map type
        // throws ClassCastException, and the entry stays in params, which is passed on unchanged.
        return httpGetInput(reqUrl, params, params.get("headers") != null ? (HashMap<String, String>) params.get("headers") : null, ReqMethod.GET);
    }

    public Map<String, Object> httpGet(String reqUrl, Map<String, Object> params) throws Exception {
        return getResultMap(reqUrl, params, params.get("headers") != null ? (HashMap<String, String>) params.get("headers") : null, ReqMethod.GET);
    }

    public Map<String, Object> httpPost(String reqUrl, Map<String, Object> params) throws Exception {
        return getResultMap(reqUrl, params, params.get("headers") != null ? (HashMap<String, String>) params.get("headers") : null, ReqMethod.POST);
    }

    public Map<String, Object> httpPost(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception {
        return getResultMap(reqUrl, params, headers, ReqMethod.POST);
    }

    public Map<String, Object> httpPatch(String reqUrl, Map<String, Object> params) throws Exception {
        return getResultMap(reqUrl, params, params.get("headers") != null ? (HashMap<String, String>) params.get("headers") : null, ReqMethod.PACTH);
    }

    public Map<String, Object> httpDelete(String reqUrl, Map<String, Object> params) throws Exception {
        return getResultMap(reqUrl, params, params.get("headers") != null ? (HashMap<String, String>) params.get("headers") : null, ReqMethod.DELETE);
    }


    // The response is left open so the caller can read the returned stream.
    public InputStream httpGetInput(String reqUrl, Map<String, Object> params, Map<String, String> headers, ReqMethod reqMethod) throws Exception {
        InputStream result = null;
        CloseableHttpResponse response;
        // Every method other than POST is sent as GET. The before hook is not run on this path.
        if (reqMethod == ReqMethod.POST) {
            response = POST(reqUrl, params, headers);
        } else {
            response = GET(reqUrl, params, headers);
        }
        try {
            HttpEntity httpEntity = response.getEntity();
            result = httpEntity.getContent();
        } catch (IOException e) {
            // If reading the entity fails, the stack trace is printed and null is returned instead
            // of a stream.
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns its argument unchanged. getResultMap applies it both to the raw String and to the
     * parsed Map, so an override receives both types.
     */
    protected <T> T filterResult(T t) throws Exception {
        return t;
    }

    public Map<String, Object> httpPost(String reqUrl) throws Exception {
        // Sends null params and null headers; getResult swaps the null headers for an empty map
        // before calling before.
        return getResultMap(reqUrl, null, null, ReqMethod.POST);
    }

    public String httpGetResString(String reqUrl, Map<String, Object> params) throws Exception {
        // Passes no headers, so the before hook receives a new empty map.
        return getResultString(reqUrl, params, null, ReqMethod.GET);
    }

    public String httpPostResString(String reqUrl, Map<String, Object> params) throws Exception {
        return getResultString(reqUrl, params, null, ReqMethod.POST);
    }

    public Map<String, Object> postFormDataString(String url, Map<String, File> files, Map<String, Object> params) throws Exception {
        String res = getResultString(url, files, params);
        // The parsed Map is not passed through filterResult here, unlike in getResultMap; only the
        // String was filtered.
        return JSON.parseObject(res, Map.class);
    }

    public String postFormData(String url, Map<String, File> files, Map<String, Object> params) throws Exception {
        return getResultString(url, files, params);
    }

    public String getResultString(String url, Map<String, File> files, Map<String, Object> params) throws Exception {
        CloseableHttpResponse response = null;
        try {
            // Headers are passed as null and the before hook is not called on this path.
            response = POST_FORM_DATA(url, params, files, null);
            HttpEntity httpEntity = response.getEntity();
            return filterResult(EntityUtils.toString(httpEntity, "UTF-8"));
        } finally {
            // Runs even when reading the body throws. It receives null if POST_FORM_DATA itself
            // threw.
            super.close(response);
        }
    }


    public String httpPutResString(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception {
        return getResultString(reqUrl, params, headers, ReqMethod.PUT);
    }

    public Map<String, Object> httpPutResMap(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception {
        return getResultMap(reqUrl, params, headers, ReqMethod.PUT);
    }

    private String getResultString(String reqUrl, Map<String, Object> params, Map<String, String> headers, ReqMethod reqMethod) throws Exception {
        CloseableHttpResponse response = null;
        try {
            response = getResult(reqUrl, params, headers, reqMethod);
            HttpEntity httpEntity = response.getEntity();
            // Reads the whole body into memory as UTF-8 before filtering.
            return filterResult(EntityUtils.toString(httpEntity, "UTF-8"));
        } catch (Exception e) {
            // Wraps every failure in a plain Exception. A failure from getResult is already
            // wrapped, so the original cause sits two levels deep.
            throw new Exception(e);
        } finally {
            super.close(response);
        }
    }

    private Map<String, Object> getResultMap(String reqUrl, Map<String, Object> params, Map<String, String> headers, ReqMethod reqMethod) throws Exception {
        String res = getResultString(reqUrl, params, headers, reqMethod);
        // For example, the body {"a":1} becomes a Map with key "a", which is then filtered again.
        return filterResult(JSON.parseObject(res, Map.class));
    }

    private CloseableHttpResponse getResult(String reqUrl, Map<String, Object> params, Map<String, String> headers, final ReqMethod reqMethod) throws Exception {
        CloseableHttpResponse result = null;
        try {
            // A new HashMap is assigned to the local headers, so before and the dispatched call
            // share the same map. params may still be null.
            before(params, headers == null ? (headers = new HashMap<>()) : headers, reqMethod);
            // A null reqMethod throws NullPointerException here, which is then wrapped. Each of
            // the five constants has a case.
            switch (reqMethod) {
                case POST:
                    result = POST(reqUrl, params, headers);
                    break;
                case DELETE:
                    // DELETE takes no params argument, so the params are folded into the URL by
                    // installUrl first.
                    result = DELETE(installUrl(reqUrl, params), headers);
                    break;
                case GET:
                    result = GET(reqUrl, params, headers);
                    break;
                case PACTH:
                    result = PACTH(reqUrl, params, headers);
                    break;
                case PUT:
                    result = PUT(reqUrl, params, headers);
                    break;
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
        return result;
    }


}
