/*
 * Receives Server outcomes: count totals, login or auth failure, binding results, and transport or
 * empty-body errors.
 */
package org.renbetor.pt_tools.network;

public interface ServerListener {

    public void updatecount(int times ,  int number , int target , int today_count ,int rank) ;
    public void  loginfail() ;
    public void authfail(String name);
    public void bindcomplete( String device , String open , String name) ;
    public void networkerror();
}
