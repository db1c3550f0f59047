/*
 * Stand-in for com.mylhyl:acp, which no registry here serves: the answer to a permission request.
 */
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {
    void onGranted();

    void onDenied(List<String> permissions);
}
