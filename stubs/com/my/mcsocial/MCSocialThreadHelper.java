/* Stand-in for the MCSocial SDK: picks the thread that callbacks to the game run on. */
package com.my.mcsocial;

public interface MCSocialThreadHelper {
    void runOnNecessaryThread(Runnable callback);
}
