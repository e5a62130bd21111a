/*
 * Retrofit endpoint that posts a JSON body to index.php under the base URL and parses the reply as
 * ServerInfo.
 */
package org.renbetor.pt_tools.network;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface GetRequest_Interface {
    @Headers("Content-type:application/json;charset=UTF-8")
    @POST("index.php")
    Call<ServerInfo> post(@Body RequestBody body) ;
}
