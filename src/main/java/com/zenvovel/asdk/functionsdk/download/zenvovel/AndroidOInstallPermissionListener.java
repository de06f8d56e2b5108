/*
 * Receives the outcome of the install-packages permission request: granted or refused.
 */
package com.zenvovel.asdk.functionsdk.download.zenvovel;

public interface AndroidOInstallPermissionListener {

    void permissionSuccess();

    void permissionFail();
}
