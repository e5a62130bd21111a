/*
 * Takes a message string and returns a reply or null; both activities here implement it.
 */
package org.renbetor.pt_tools;

public interface JsCallback {

    public String uicallback(String jsdata);
}
