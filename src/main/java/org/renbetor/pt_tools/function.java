/*
 * A no-argument action interface with a single run method.
 */
package org.renbetor.pt_tools;

public interface function {
    public abstract void run();
}
