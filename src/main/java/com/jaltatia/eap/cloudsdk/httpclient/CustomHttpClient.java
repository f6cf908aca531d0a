/*
 * Base class that owns one pooled Apache HttpClient per instance, a POST helper that returns the
 * response body as a string, and a static host parser. The constructor registers plain http and an
 * https factory built on CustomSSLContext's SSL context, caps the pool, and enables idle and
 * expired connection eviction. sendPostRequest applies per-call timeouts given in seconds and
 * sends the body as UTF-8. It returns null for a null url or body and for any non-200 status, and
 * I/O errors from execute propagate. How much it logs at debug level depends on
 * LogCenter.getLogAll.
 */
package com.jaltatia.eap.cloudsdk.httpclient;

import com.jaltatia.eap.cloudsdk.CustomSSLContext;
import com.jaltatia.eap.cloudsdk.LogCenter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public abstract class CustomHttpClient {

    private static final Logger logger = LoggerFactory.getLogger(CustomHttpClient.class);

    /**
     * 连接超时时间，单位为s
     */
    protected static final int DEFAULT_CONN_TIMEOUT = 35;

    /**
     * 读取数据超时时间，单位为s
     */
    protected static final int DEFAULT_READ_TIMEOUT = 30;

    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * The wait for a pooled connection reuses the 35-second connect value, and callers cannot
     * change it.
     */
    private static final int DEFAULT_CONN_REQUEST_TIMEOUT = DEFAULT_CONN_TIMEOUT;

    // 连接池最大并发连接数
    private static final int CONN_MAX_TOTAL = 20;
    // 单路由最大并发数
    private static final int MAX_PER_ROUTE = 5;
    // 连接池中连接保持空闲的时间
    private static final long MAX_IDLE_TIME = 300;

    /**
     * Created once in the constructor and used by every sendPostRequest call on this instance, so
     * concurrent calls share the pool limits.
     */
    private PoolingHttpClientConnectionManager connMgr;
    private CloseableHttpClient httpClient;

    /**
     * 使用该构造函数时， 空闲连接回收时长为300秒，连接池最大并发连接数为20， 单路由最大并发数为5.
     */
    public CustomHttpClient() {
        // 设置http和https对应的的Socket连接工厂
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new SSLConnectionSocketFactory(CustomSSLContext.getSSLContext())).build();
        // The pool allows at most 20 connections in total and 5 per route, so a sixth concurrent
        // request to the same host waits up to the 35 s request timeout. The eviction options on
        // the client start a background evictor that drops connections idle longer than 300
        // seconds or past their keep-alive.
        connMgr = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // 设置连接池最大是20个连接
        connMgr.setMaxTotal(CONN_MAX_TOTAL);
        // 设置每个路由的最大连接数为5
        connMgr.setDefaultMaxPerRoute(MAX_PER_ROUTE);

        // 建立httpClient
        httpClient = HttpClients.custom().evictExpiredConnections().evictIdleConnections(MAX_IDLE_TIME, TimeUnit.SECONDS) // 定期对空闲的不活动的连接进行回收
                .setConnectionManager(connMgr).build();
    }

    /**
     * sendPostRequest: send http post request and receive response
     * @param url the url address of post request
     * @param headers http headers
     * @param request the json format request
     * @param connTimeout connection timeout
     * @param readTimeout reade data timeout
     * @return String response
     */
    public String sendPostRequest(String url, Map<String, String> headers, final String request, int connTimeout, int readTimeout)
            throws IOException {

        // Only url and request are required; headers may be null.
        if (null == url || null == request) {
            logger.error("Invalid parameter.");
            return null;
        }

        // Timeouts arrive in seconds and are converted to milliseconds. AppHttpClient passes 35
        // and 30, giving a 35000 ms connect timeout and a 30000 ms socket timeout, while the pool
        // wait is always 35000 ms.
        RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(DEFAULT_CONN_REQUEST_TIMEOUT * 1000)
                .setConnectTimeout(connTimeout * 1000).setSocketTimeout(readTimeout * 1000).build();

        HttpPost httpPost = new HttpPost(url);
        if (headers != null) {
            for (String key : headers.keySet()) {
                httpPost.addHeader(key, headers.get(key));
            }
        }

        // The body is encoded as UTF-8, matching the charset that AppHttpClient declares in its
        // Content-Type header.
        httpPost.setEntity(new StringEntity(request.toString(), CHARSET_UTF8));

        httpPost.setConfig(requestConfig);

        CloseableHttpResponse httpResponse = null;
        HttpEntity resEntity = null;
        BufferedReader in = null;
        try {
            if (logger.isDebugEnabled()) {
                if (LogCenter.getLogAll()) {
                    logger.debug("url is {}.", url);
                    logger.debug("request is {}.", request.toString());
                } else {
                    logger.debug("Trimmed url is {}.", url.split("\\?")[0]);

                    JSONObject requestObj = new JSONObject(request);
                    if (requestObj != null
                            && requestObj.has(AppHttpClient.KEY_METHOD)) {
                        logger.debug("Method of request is {}.", requestObj.getString(AppHttpClient.KEY_METHOD));
                    }
                }
            }
            httpResponse = httpClient.execute(httpPost);
            if (httpResponse == null) {
                return null;
            }

            // Any status other than 200, including other 2xx codes, yields null. The finally block
            // still consumes and closes the response.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.OK.value()) {
                // 返回非200的HttpStatus时，打印log
                logger.warn("Response status for post request is {}.", httpResponse.getStatusLine().getStatusCode());
                return null;
            }

            resEntity = httpResponse.getEntity();
            StringBuilder response = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(resEntity.getContent(), CHARSET_UTF8));
            String line = null;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }

            if (logger.isDebugEnabled()) {
                if (LogCenter.getLogAll()) {
                    logger.debug("response is {}", response.toString());
                } else {
                    // In trimmed mode the full body is logged only when error_code is non-zero.
                    // optInt returns 0 for a missing key, so a body without error_code logs as OK.
                    JSONObject responseObj = new JSONObject(response.toString());
                    if (responseObj != null
                            && responseObj.optInt(AppHttpClient.KEY_ERROR_CODE) == 0) {
                        logger.debug("response is OK.");
                    } else {
                        logger.debug("response is {}", response.toString());
                    }
                }
            }

            return response.toString();

        } finally {
            // Consuming the entity before closing lets the connection go back to the pool for
            // reuse. Failures here are logged, not thrown, so they never replace the returned
            // value.
            try {
                if (resEntity != null) {
                    EntityUtils.consume(resEntity);
                }
                if (httpResponse != null) {
                    httpResponse.close();
                }
            } catch (IOException ex) {
                logger.error(ex.toString(), ex);
            }
        }
    }

    /**
     * 返回域名或IP地址
     * @param url       URL地址
     * @return          域名或IP地址
     */
    public static String parseHost(String url) {
        if (url != null) {
            Pattern urlPattern = Pattern.compile("^(https?:\\/\\/)?([a-zA-Z0-9\\.\\-]+)(:(\\d{1,5}))?(\\/.*)?$");
            Matcher urlMatcher = urlPattern.matcher(url);
            if (urlMatcher.matches()) {
                return urlMatcher.group(2);
            }
        }
        return null;
    }

}
