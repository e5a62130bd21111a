/*
 * Builds each outgoing request's Cookie header from the Set-Cookie strings that
 * SaveCookiesInterceptor keeps. Each string is cut to the part before its first semicolon, and the
 * parts are joined with "; ".
 */
package org.renbetor.pt_tools.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the kept cookies (name=value, without their attributes) back with each request.
 */
public class ReadCookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        List<String> pairs = new ArrayList<>();
        for (String cookie : SaveCookiesInterceptor.cookies_data) {
            // For example, "sid=1; path=/" becomes "sid=1".
            pairs.add(cookie.split(";")[0].trim());
        }
        // With nothing kept, the request goes out unchanged rather than with an empty Cookie
        // header.
        if (!pairs.isEmpty()) {
            request = request.newBuilder().header("Cookie", String.join("; ", pairs)).build();
        }
        return chain.proceed(request);
    }
}
