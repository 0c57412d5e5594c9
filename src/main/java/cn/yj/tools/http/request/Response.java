/*
 * Sends HTTP requests through Apache HttpClient and returns the raw CloseableHttpResponse for the
 * caller to read and close. The verb methods all funnel into execute, except the multipart POST,
 * which builds its own request. Each request gets its timeouts from the subclass's
 * httpRequestConfig and its client from a pooled CloseableHttpClient held in a static field. That
 * client is built once, using the host and port of the first URL sent, and later calls reuse it
 * whatever their host. A daemon thread started with the pool evicts expired and idle connections
 * every two seconds.
 */
package cn.yj.tools.http.request;

import cn.yj.tools.http.entity.HttpConfig;
import cn.yj.tools.http.enums.ReqMethod;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * Subclasses supply only httpRequestConfig; everything else, including the shared connection pool,
 * lives here.
 */
abstract class Response extends BaseRequest {

	/**
	 * Used for URL-encoding query values and for the JSON and multipart text bodies; the
	 * url-encoded form branch in execute uses the JVM default charset instead.
	 */
	private static final String ENCODING = "UTF-8";
	/**
	 * get 请求
	 * @param reqUrl
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	CloseableHttpResponse GET(String reqUrl, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		// GET has no body, so param is turned into query-string pairs by execute via installUrl.
		return this.execute(reqUrl, null, ReqMethod.GET, param, headers);
	}
	
	/**
	 * post formData
	 * @param params params
	 * @param files files
	 * @return
	 * @throws Exception
	 */
	@Override
	CloseableHttpResponse POST_FORM_DATA(String reqUrl, Map<String, Object> params, Map<String, File> files, Map<String, String> headers)
			throws Exception {
		// The multipart request is built here rather than in execute, but it still uses the same
		// pooled client and request config.
		CloseableHttpResponse response;
        HttpPost httpPost = new HttpPost(reqUrl);
        httpPost.setConfig(httpRequestConfig());
        // A non-empty headers map replaces any headers already on the request; when it is empty or
        // null no Accept headers are added here.
        if(headers != null && headers.size() > 0)
            httpPost.setHeaders(installHeader(headers));
        try{
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Files are optional; each entry becomes a file part named by its key.
            if(files != null){
            	files.entrySet().forEach(map -> {
                	// 把文件转换成流对象FileBody
                	FileBody fileBody = new FileBody(map.getValue());
                	builder.addPart(map.getKey(), fileBody);
            	});
            }
            // params must not be null because forEach is called on it directly; a null value is
            // sent as an empty text part.
            params.entrySet().forEach(map -> {
				builder.addPart(map.getKey(), new StringBody(map.getValue() == null ? "" : map.getValue().toString(), ContentType.TEXT_PLAIN.withCharset(ENCODING)));
			});
            HttpEntity entity = builder.build();
            httpPost.setEntity(entity);
            response = httpClient(reqUrl).execute(httpPost); 
            return response;
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is wrapped, so callers see the cause under a generic
			// Exception.
			throw new Exception(e);
		}
	}
	
	/**
	 * post
	 * @param reqUrl
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	CloseableHttpResponse POST(String reqUrl, ContentType contentType, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		return this.execute(reqUrl, contentType, ReqMethod.POST, param, headers);
	}
	/**
	 * put 
	 * @param reqUrl
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	CloseableHttpResponse PUT(String reqUrl, Map<String, Object> params, Map<String, String> headers) throws Exception {
		return this.execute(reqUrl, null, ReqMethod.PUT, params, headers);
	}
	
	@Override
	CloseableHttpResponse PUT(String reqUrl, ContentType contentType, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		return this.execute(reqUrl, contentType, ReqMethod.PUT, param, headers);
	}
	
	@Override
	CloseableHttpResponse POST(String reqUrl, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		return this.execute(reqUrl, null, ReqMethod.POST, param, headers);
	}
	
	/**
	 * delete 
	 * @param reqUrl
	 * @return
	 */
	@Override
	CloseableHttpResponse DELETE(String reqUrl, Map<String, String> headers) throws Exception {
		return this.execute(reqUrl, null, ReqMethod.DELETE, null, headers);
	}
	
	/**
	 * patch
	 * @param reqUrl
	 * @param param
	 * @return
	 * @throws Exception
	 */
	@Override
	CloseableHttpResponse PACTH(String reqUrl, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		return this.execute(reqUrl, null, ReqMethod.PACTH, param, headers);
	}
		
	
	/**
	 * Null-safe; an IOException on close is printed and swallowed so cleanup never throws.
	 */
	public void close(CloseableHttpResponse response) {
		try {
			if(response != null)
				response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String strEncode(String str) {
		try {
			// URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(str, ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if the charset name is rejected; the value is then appended unencoded.
		return str;
	}
	
	/**
	 * 给url扩展路径或追加请求参数
	 * @param url
	 * @param params
	 * @return
	 */
	public static String installUrl(String url, Map<String, Object> params) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(url);
		// A null map returns url untouched, while an empty map appends "?" and then cuts it again,
		// also returning url unchanged.
		if(params != null) {
			//判断链接是否已存在参数
			if(url.indexOf("?") >= 0)
				buffer.append("&");
			else 
				buffer.append("?");
			// url自带参数param
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				String key = entry.getKey();
				// The "headers" key is skipped so header data passed inside the param map never
				// reaches the query string.
				if("headers".equals(key))
					continue;
				Object val =  entry.getValue();
				if(val != null) {
					String value = entry.getValue().toString();
					buffer.append(key + "=" + strEncode(value) + "&");
				}
			}
			// Drops the last character, which is always the separator just appended, either the
			// trailing '&' or the lone '?'/'&' when nothing was added.
			return buffer.toString().substring(0, buffer.length() - 1);
		}
		return url;
	}
	
	protected CloseableHttpResponse execute(String reqUrl, ContentType contentType, ReqMethod reqMethod, Map<String, Object> param, Map<String, String> headers)
			throws Exception {
		// Removes "headers" from the caller's own map, so the map is changed after this call
		// returns.
		if(param != null)
			param.remove("headers");
		CloseableHttpResponse response;
		try {
			// default sits before DELETE and PACTH, but Java matches those labels directly; only
			// PUT falls into default.
			switch (reqMethod) {
			case GET:
				reqUrl = installUrl(reqUrl, param);
				HttpGet httpGet = new HttpGet(reqUrl);
				httpGet.setConfig(httpRequestConfig());
				if(headers != null && headers.size() > 0)
					httpGet.setHeaders(installHeader(headers));
				else {
					// Defaults are set only when no custom headers are given, because setHeaders
					// would replace them anyway.
					httpGet.setHeader("Accept", "application/json");
					httpGet.setHeader("Accept-Charset", "UTF-8");
				}
				response = this.httpClient(reqUrl).execute(httpGet);
				break;
			case POST:
				HttpPost httpPost = new HttpPost(reqUrl);
				httpPost.setConfig(httpRequestConfig());
				// A POST with no explicit type is sent as JSON.
				if(contentType == null) {
					contentType = ContentType.APPLICATION_JSON;
				}
				HttpEntity entity;
				// For MULTIPART_FORM_DATA the params are actually sent as a url-encoded form; each
				// value must be non-null since toString is called on it.
				if(ContentType.MULTIPART_FORM_DATA.equals(contentType)) {
					List<NameValuePair> paramList = new ArrayList<>();
					if(param != null && param.size() > 0) {
						Set<String> keySet = param.keySet();  
						for (String key : keySet)  
							paramList.add(new BasicNameValuePair(key, param.get(key).toString()));
					}
					entity = new UrlEncodedFormEntity(paramList, Charset.defaultCharset());
				} else {
					// Every other content type sends the whole param map serialized as one JSON
					// string, labelled with the chosen MIME type.
					entity = new StringEntity(JSON.toJSONString(param), ENCODING);
					((StringEntity) entity).setContentType(contentType.getMimeType());
				}
				httpPost.setEntity(entity);

				// Custom headers replace all request headers, including the Content-Type copied
				// from the entity in the else branch.
				if(headers != null && headers.size() > 0) {
					httpPost.setHeaders(installHeader(headers));
				} else {
					// Copies the entity's Content-Type onto the request so it is sent explicitly.
					httpPost.setHeader(entity.getContentType());
					httpPost.setHeader("Accept", "application/json");
					httpPost.setHeader("Accept-Charset", "UTF-8");
				}
				response = this.httpClient(reqUrl).execute(httpPost);
				break;
			default:
				// 其余请求类型按 PUT 处理
				HttpPut put = new HttpPut(reqUrl);
				put.setConfig(httpRequestConfig());
				// The body is always JSON here, whatever contentType was passed; only the
				// Content-Type header below uses contentType.
				StringEntity putEntity = new StringEntity(JSON.toJSONString(param), ENCODING);
				putEntity.setContentType("application/json");
				put.setEntity(putEntity);
				if(contentType == null) {
					contentType = ContentType.APPLICATION_JSON;
				}
				// These defaults are set first so that a non-empty headers map, applied next,
				// overwrites them all.
				put.setHeader("Content-Type", contentType.getMimeType());
				put.setHeader("Accept", "application/json");
				put.setHeader("Accept-Charset", "UTF-8");
				if(headers != null && headers.size() > 0) {
					put.setHeaders(installHeader(headers));
				}
				response = this.httpClient(reqUrl).execute(put);
				break;
			case DELETE:
				// DELETE carries no body; execute is always called with a null param for it.
				HttpDelete httpDelete = new HttpDelete(reqUrl);
				httpDelete.setConfig(httpRequestConfig());
				if(headers != null && headers.size() > 0) {
					httpDelete.setHeaders(installHeader(headers));
				} else {
					httpDelete.setHeader("Accept", "application/json");
					httpDelete.setHeader("Accept-Charset", "UTF-8");
				}
				response = this.httpClient(reqUrl).execute(httpDelete);
				break;
			case PACTH:
				HttpPatch httpPatch = new HttpPatch(reqUrl);
				httpPatch.setConfig(httpRequestConfig());
				// PATCH is always sent as JSON and ignores contentType.
				StringEntity patchEntity = new StringEntity(JSON.toJSONString(param), ENCODING);
				patchEntity.setContentType("application/json");
	            httpPatch.setEntity(patchEntity);
	            httpPatch.setHeader("Content-Type", "application/json");
	            httpPatch.setHeader("Accept", "application/json");
	            httpPatch.setHeader("Accept-Charset", "UTF-8");
	            if(headers != null && headers.size() > 0) {
	            	httpPatch.setHeaders(installHeader(headers));
	            }
	            response = this.httpClient(reqUrl).execute(httpPatch);
	            break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The caught exception is folded into the message text rather than kept as the cause.
			throw new Exception("######## http接口响应失败"+e);
		}
		return response;
	}
	private CloseableHttpClient httpClient(String url) {
		String hostname = url.split("/")[2];
		// Port defaults to 80 when none is written, even for https URLs.
		int port = 80;
		if (hostname.contains(":")) {
			String[] arr = hostname.split(":");
			hostname = arr[0];
			port = Integer.parseInt(arr[1]);
		}
		// These values matter only on the first call, since createHttpClient builds the shared
		// client once and ignores the config after that.
		HttpConfig httpConfig = new HttpConfig();
		httpConfig.setPort(port);
		httpConfig.setHost(hostname);
		httpConfig.setMaxTotal(1000);
		httpConfig.setExecutionCount(3);
		httpConfig.setSetValidateAfterInactivity(1000);
		httpConfig.setMaxPerRoute(1000);
		return this.createHttpClient(httpConfig);
	}
	
	/**
	 * Builds one BasicHeader per map entry, in the map's iteration order.
	 */
	private Header []installHeader(Map<String, String> headers) {
		Header h[] = new Header[headers.size()];
		Set<Map.Entry<String, String>> entries = headers.entrySet();
		int i = 0;
		for (Map.Entry<String, String> entry : entries) {
			h[i] = new BasicHeader(entry.getKey(), entry.getValue());
			i++;
		}
		return h;
	}
	
    /**
     * Shared by every instance of every subclass; created lazily by createHttpClient and never
     * replaced.
     */
    private static CloseableHttpClient httpClient = null;  
  
    /**
     * Pool behind the shared client, reassigned each time httpClient(HttpConfig) runs.
     */
    private static PoolingHttpClientConnectionManager manager = null;  
  
    /**
     * Lock object guarding creation of the shared client.
     */
    private final static Object syncLock = new Object();  
  
    /** 
     * 连接池的管理 
     * 
     * @param config 
     * @return 
     */  
    public CloseableHttpClient createHttpClient(final HttpConfig config) {  
  
        // 相当于线程安全的单例模式  
        if (null == httpClient) {  
            // The second null check inside the lock means two threads that both pass the outer
            // check still build only one client.
            synchronized (syncLock) {  
                if (httpClient == null) {  
                    httpClient = this.httpClient(config);  
                }  
            }  
        }  
        return httpClient;  
    }  
  
    private CloseableHttpClient httpClient(HttpConfig httpConfig) {  
        // 注册http和https的Socket工厂  
        PlainConnectionSocketFactory socketFactory = PlainConnectionSocketFactory.getSocketFactory();
        SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();  
        
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create().
                register("http", socketFactory).
                register("https", sslSocketFactory).build();  
  
        // --------------------连接池配置-----------------  
        manager = new PoolingHttpClientConnectionManager(registry);  
        // Total and default per-route limits both come from the config, 1000 each with the values
        // set in httpClient(String).
        manager.setMaxTotal(httpConfig.getMaxTotal());  
        manager.setDefaultMaxPerRoute(httpConfig.getMaxPerRoute());  
        //检查空闲时间，在创建新连接之前检查空闲的连接（Connection）  
        manager.setValidateAfterInactivity(httpConfig.getSetValidateAfterInactivity());  
        // 将每个路由基础的连接增加到最大数量，这个路由实际意思就是对应http client的host  
        HttpRoute route = new HttpRoute(new HttpHost(httpConfig.getHost(), httpConfig.getPort()));  
        // Raises the limit only for the route of the host in the config, that is, the first URL's
        // host.
        manager.setMaxPerRoute(route, httpConfig.getMaxPerRoute());  
  
        // --------------------请求重试配置-----------------  
        HttpRequestRetryHandler handler = new HttpRequestRetryHandler() { 
            // Called by HttpClient after an IOException; returning true resends the request.
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // 如果重试超过设置最大的次数，不再重试
                if (executionCount >= 3) return false;
                // 如果服务器丢掉了连接，那么就重试
                if (exception instanceof NoHttpResponseException) return true;
                // 不要重试SSL握手异常
                if (exception instanceof SSLHandshakeException) return false;
                // 超时
                if (exception instanceof InterruptedIOException) return false;
                // 目标服务器不可达
                if (exception instanceof UnknownHostException) return false;
                // 连接超时
                if (exception instanceof ConnectTimeoutException) return false;
                // SSL异常
                if (exception instanceof SSLException) return false;

                // 仅重试不带请求体的请求
                HttpClientContext clientContext = HttpClientContext.adapt(context);
                // The check below decides retries by request type: requests without a body, like
                // GET and DELETE, are retried, while POST, PUT and PATCH are not.
                HttpRequest request = clientContext.getRequest();
                if(!(request instanceof HttpEntityEnclosingRequest)){
                    return true;
                }
                return false;
            }  
        };  
  
        // 创建httpClient
        CloseableHttpClient httpClient = HttpClients.custom()  
                .setConnectionManager(manager)  
                .setRetryHandler(handler)
                .build();
        
        // 监控服务
        IdleConnectionMonitorThread idleConnectionMonitor = new IdleConnectionMonitorThread(manager);
        // Daemon, so this thread never keeps the JVM alive.
        idleConnectionMonitor.setDaemon(true);
        // Started once per pool, alongside the single client creation.
        idleConnectionMonitor.start();
        return httpClient;  
    }  
  
    private final class IdleConnectionMonitorThread extends Thread {
    	
        /**
         * The pool this thread cleans; only closeExpiredConnections and closeIdleConnections are
         * called on it.
         */
        private final HttpClientConnectionManager connMgr;
        /**
         * volatile so the flag set by shutdown is seen by the running loop.
         */
        private volatile boolean shutdown;
        
        // 检测间隔
        private static final int MONITOR_INTERVAL_MS = 2000;
        // 空闲连接存活时间
        private static final int IDLE_ALIVE_MS = 5000;

        public IdleConnectionMonitorThread(HttpClientConnectionManager connMgr) {
            this.connMgr = connMgr;
            shutdown = false;
        }
        @Override
		public void run() {
			try {
				// Each pass waits up to 2000 ms, then closes expired connections and those idle
				// longer than 5000 ms.
				while (!shutdown) {
					synchronized (this) {
						// wait is used instead of sleep so shutdown's notifyAll can end the pause
						// early; it needs the monitor held here.
						wait(MONITOR_INTERVAL_MS);
						// 关闭过期的连接
						connMgr.closeExpiredConnections();
						// 关闭空闲连接
						connMgr.closeIdleConnections(IDLE_ALIVE_MS, TimeUnit.MILLISECONDS);

					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the loop and the thread for good.
				e.printStackTrace();
			}
		}

        /**
         * Sets the flag before notifying, so the woken loop sees it and exits.
         */
        public void shutdown() {
            shutdown = true;
            synchronized (this) {
                notifyAll();
            }
        }
    }
    
	/**
	 * Builds a new, unpooled client on each call, backed by a single-connection manager; it does
	 * not touch the shared pool.
	 */
	protected CloseableHttpClient httpClient() {
		BasicHttpClientConnectionManager connManager = new BasicHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", SSLConnectionSocketFactory.getSocketFactory()).build(), null, null, null);
		return HttpClientBuilder.create().setConnectionManager(connManager).build();
	}

	/**
	 * The map and the checked key-store exceptions play no part here; this just delegates to the
	 * no-argument version.
	 */
	protected CloseableHttpClient httpClient(Map<String, Object> map)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException,
			UnrecoverableKeyException, KeyManagementException {
		return this.httpClient();
	}

	/**
	 * Gives the timeouts applied to every request built in this class.
	 */
	protected abstract RequestConfig httpRequestConfig();

}
