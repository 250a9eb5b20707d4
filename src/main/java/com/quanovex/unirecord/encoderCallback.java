/*
 * Two argument-free callbacks report only whether an operation failed or succeeded.
 */
package com.quanovex.unirecord;

public interface encoderCallback {
    void onFail();
    void onSuccess();
}
