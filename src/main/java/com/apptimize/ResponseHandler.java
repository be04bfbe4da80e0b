package com.apptimize;

import java.net.HttpURLConnection;

/** Gets the outcome of an API request: an answer, an error status, or (onComplete) no answer at all. */
interface ResponseHandler<T> {
    void onResponse(T response, HttpURLConnection request);

    void onError(HttpURLConnection request);

    void onStart();

    void onComplete();
}
