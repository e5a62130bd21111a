/*
 * Count report serialized by Gson, with opt always set to count.
 */
package org.renbetor.pt_tools.network;

public class CmdCount {
    public final String opt = "count" ;
    public String device ;
    public String date ;
    public int number ;
    public int time ;
}
