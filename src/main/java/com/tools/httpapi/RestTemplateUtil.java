/*
 * Supplies one process-wide RestTemplate backed by a pooled Apache HttpClient. The holder class is
 * initialized on the first getRestTemplate call, so the template is built lazily and only once,
 * and the JVM's class initialization guards concurrent first calls. Calling
 * newClientHttpRequestFactory directly builds a new client and pool each time.
 */
package com.tools.httpapi;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtil {

    public static RestTemplate getRestTemplate() {
	    return SingletonHolder.rest;
    }
    private static class SingletonHolder {
	    private static final RestTemplate rest = new RestTemplate(newClientHttpRequestFactory());
    }

    public static ClientHttpRequestFactory newClientHttpRequestFactory() {
        // Pooled connections are kept for at most 30 seconds, and the pool allows at most 100 open
        // connections in total.
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(30, TimeUnit.SECONDS);
        poolingHttpClientConnectionManager.setMaxTotal(100);
        HttpClientBuilder httpClientBuilder = HttpClients.custom();
        httpClientBuilder.setConnectionManager(poolingHttpClientConnectionManager);
        // Connecting and each wait for data end after 5 seconds, so a service that never answers fails
        // its check instead of holding up the poll.
        httpClientBuilder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build());
        HttpClient httpClient = httpClientBuilder.build();
        return new HttpComponentsClientHttpRequestFactory(httpClient);
    }
}
