// Stand-in for Tencent's QQ SDK (served by no registry; a sign-in service is not rebuilt).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
