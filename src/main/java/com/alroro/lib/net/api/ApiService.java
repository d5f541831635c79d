package com.alroro.lib.net.api;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Calls on an API server's base URL.
 */
public interface ApiService {

    /**
     * Fetches the base URL itself; a 2xx reply means the server is up.
     */
    @GET(".")
    Call<String> ping();
}
