package org.renbetor.pt_tools.network;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Keeps the cookies that the server's answers set (Set-Cookie), one per name, for later requests
 * and for the web screens.
 */
public class SaveCookiesInterceptor implements Interceptor {
    public static Set<String> cookies_data = new CopyOnWriteArraySet<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        for (String cookie : response.headers("Set-Cookie")) {
            String name = cookie.substring(0, cookie.indexOf('=') + 1);
            cookies_data.removeIf(c -> c.startsWith(name));
            cookies_data.add(cookie);
        }
        return response;
    }
}
