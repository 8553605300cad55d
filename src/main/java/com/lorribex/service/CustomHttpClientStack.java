package com.lorribex.service;

import org.apache.http.client.HttpClient;

import com.android.volley.toolbox.HttpClientStack;

/**
 * Volley's HttpClientStack over the given client. ServiceAgentBase subclasses it to add its
 * headers to every request.
 */
public class CustomHttpClientStack extends HttpClientStack {

    public CustomHttpClientStack(HttpClient client) {
        super(client);
    }
}
