/*
 * Holds a single OkHttpClient, built when the class loads, that every API call reaches through
 * getHttpClient.
 */
package com.alroro.lib.net.api;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the API calls; callers derive their own settings with newBuilder(), so
 * they share its connections and threads.
 */
public class ApiClient {
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }
}
