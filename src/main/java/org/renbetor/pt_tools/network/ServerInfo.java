/*
 * Holds a server reply as Gson fills it and turns it into a single ServerListener call through
 * checkresult.
 */
package org.renbetor.pt_tools.network;

public class ServerInfo {
    private int code ;
    private String message ;
    private int times ;
    private int target ;
    private int today_count;
    private String device ;
    private String name ;
    private String open ;
    private String opt ;
    private int rank ;

    private int number ;

    public void checkresult(ServerListener listener){

        switch (code){
            case 500:
            case 501:
                listener.loginfail();
                break;
            case 502:
                listener.authfail(name);
                break ;
            case 200:
            // Any code other than 500, 501 or 502, not just 200, is treated as success and
            // dispatched on opt; an opt other than count or bind calls nothing.
            default:
                if(opt.compareTo("count") == 0){
                    listener.updatecount(times, number, target, today_count , rank);
                }else if (opt.compareTo("bind") == 0){
                    listener.bindcomplete(device,open,name);

                }
        }
    }
}
