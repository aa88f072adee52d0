/*
 * Builds HTTP clients that all share one static cookie store, so cookies set through one client
 * are sent by every client created later. Each client gets the fixed User-Agent, the JVM's default
 * proxy selection, 15-second timeouts and the default retry handler. The class only has static
 * members and cannot be instantiated.
 */
package net.velvator.iasoft.mailru;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * Класс для создания экземпляров HttpClient, корректно работающих с blogs.mail.ru .
 */
public final class HttpClientFactory
{
    public static CloseableHttpClient createHttpClient()
    {
        CloseableHttpClient client
            = HttpClients
                    .custom()
                    .setDefaultCookieStore(getCookieStore())
                    .setUserAgent(HttpClientFactory.USER_AGENT)
                    .setRoutePlanner(new SystemDefaultRoutePlanner(null))
                    .setDefaultRequestConfig(
                        RequestConfig
                            .custom()
                            .setConnectTimeout(TIMEOUT)
                            .setConnectionRequestTimeout(TIMEOUT)
                            .setSocketTimeout(TIMEOUT)
                            .build())
                        .setRetryHandler(new DefaultHttpRequestRetryHandler())
                        .build();

        return client;
    }

    public static CookieStore getCookieStore()
    {
        return cookies;
    }

    /**
     * Static, so its contents last for the lifetime of the class and are shared by every client.
     */
    private static final CookieStore cookies = new BasicCookieStore();

    //// Настройка таймаута:
    private static final int TIMEOUT = 15 * 1000;  // 15 сек.

    // User-Agent для идентификации модуля.
    public static final String USER_AGENT =
            "ExampleSoft-BlogsMail-Downloader/2.0"  // Идентификатор программы.
            + " (+http://downloader.example/ru/blogs-mailru/)"  // Сайт с информацией об утилите.
            + " Apache-HttpClient/4.3.1 (java 1.7)";  // Информация об используемой версии HttpClient.

    /**
     * Blocks instantiation.
     */
    private HttpClientFactory()
    {
    }
}
