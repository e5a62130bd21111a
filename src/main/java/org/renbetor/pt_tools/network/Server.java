/*
 * Builds JSON commands for a backend and posts them asynchronously, handing each parsed reply to a
 * ServerListener. The constructor builds an OkHttp client with cookie-reading and cookie-saving
 * interceptors and plugs it into Retrofit, so cookies from one reply can go out with later
 * requests. login and count use the identity stored by setDevice, so call setDevice before them;
 * binduser and bindwxuser take their values as arguments. Each command serializes a map or
 * CmdCount with Gson and passes it to SendToServer.
 */
package org.renbetor.pt_tools.network;

import android.text.format.DateFormat;

import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Server {

    /**
     * url is static, so constructing another Server overwrites it for every instance, while each
     * Retrofit object keeps the base URL it was built with.
     */
    static String url ;
    private OkHttpClient okHttpClient;
    private Retrofit retrofit;
    private ServerListener listener = null ;

    private String device ;
    private String open ;

    public Server(String u){
        url = u ;


        okHttpClient = new OkHttpClient().newBuilder().addInterceptor(new ReadCookiesInterceptor()).addInterceptor(new SaveCookiesInterceptor()).build();
        retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(url)
                //以实体类解析返回值
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public void setListener(ServerListener l){
        listener = l ;
    }
    public void setDevice(String openid , String device_id){
        device = device_id ;
        open = openid ;
    }

    /**
     * Local time in 24-hour form with seconds, used as the date field of count reports.
     */
    private String getcurrent_time(){
        return String.valueOf(DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime()));
    }


    public void login(){
        Gson gson = new Gson();
        HashMap<String, Object> user = new HashMap<>();
        user.put("opt", "auth");
        user.put("device", device);
        user.put("open",open );
        String data = gson.toJson(user);
        SendToServer(data);
    }

    public void binduser(String open , String name){
        Gson gson = new Gson();
        HashMap<String, Object> user = new HashMap<>();
        user.put("opt", "bind");
        user.put("open", open);
        user.put("name",name);
        String data = gson.toJson(user);
        SendToServer(data);
    }

    public void bindwxuser(String wxcode){
        Gson gson = new Gson();
        HashMap<String, Object> user = new HashMap<>();
        user.put("opt", "wxbind");
        user.put("wxcode", wxcode);
        String data = gson.toJson(user);
        SendToServer(data);
    }

    /**
     * Sends the stored device with the current time, plus the caller's number and time values, as
     * a CmdCount whose opt is count.
     */
    public void count(int number , int time){
        Gson gson = new Gson();
        CmdCount countdata = new CmdCount() ;

        countdata.device = device;
        countdata.date =  getcurrent_time() ;
        countdata.number = number ;
        countdata.time = time ;

        String data = gson.toJson(countdata);

        SendToServer(data);

    }
    public void SendToServer(String postdata){

        // A new Retrofit proxy is created for every send; the request itself runs on OkHttp's
        // background threads through enqueue.
        GetRequest_Interface request = retrofit.create(GetRequest_Interface.class);

        MediaType contentType = MediaType.parse("application/json; charset=utf-8");

        RequestBody requestBody = RequestBody.create(contentType, postdata);

        Call<ServerInfo> call = request.post(requestBody);
        call.enqueue(new Callback<ServerInfo>() {
            @Override
            public void onResponse(Call<ServerInfo> call, Response<ServerInfo> response) {

                if (listener != null){
                    // Retrofit leaves body null for non-2xx replies or an empty body, so those
                    // cases reach networkerror just like a transport failure.
                    if(response.body() != null) response.body().checkresult(listener);
                    else listener.networkerror();
                }

            }

            @Override
            public void onFailure(Call<ServerInfo> call, Throwable t) {
                if (listener != null) listener.networkerror();
            }
        });

    }

}
