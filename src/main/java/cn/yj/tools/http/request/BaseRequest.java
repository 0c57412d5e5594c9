/*
 * Declares the package-private contract of one HTTP call per verb, each returning a
 * CloseableHttpResponse that the caller must close. The overloads let a subclass pick the body
 * ContentType for POST and PUT.
 */
package cn.yj.tools.http.request;

import java.io.File;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;

abstract class BaseRequest {

    abstract CloseableHttpResponse POST(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception;

    /**
     * Sends params as form fields and files as file parts in one POST.
     */
    abstract CloseableHttpResponse POST_FORM_DATA(String reqUrl, Map<String, Object> params, Map<String, File> files, Map<String, String> headers) throws Exception;

    abstract CloseableHttpResponse POST(String reqUrl, ContentType contentType, Map<String, Object> params, Map<String, String> headers) throws Exception;

    abstract CloseableHttpResponse PUT(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception;

    abstract CloseableHttpResponse PUT(String reqUrl, ContentType contentType, Map<String, Object> params, Map<String, String> headers) throws Exception;

    abstract CloseableHttpResponse GET(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception;

    abstract CloseableHttpResponse PACTH(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception;

    /**
     * Takes no params, so any query data must already be in reqUrl.
     */
    abstract CloseableHttpResponse DELETE(String reqUrl, Map<String, String> headers) throws Exception;


}
