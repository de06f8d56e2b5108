/*
 * Receives the outcome of a bindAccount call; a failure carries the request's scene together with
 * the error code and message.
 */
package com.zenvovel.asdk.functionsdk.framework.function.bindaccount.listener;

import com.zenvovel.asdk.functionsdk.framework.function.bindaccount.entity.AccountInfo;

public interface BindAccountListener {

    void onSuccess(AccountInfo accountInfo);

    void onFail(int scene, int errorCode, String msg);
}
