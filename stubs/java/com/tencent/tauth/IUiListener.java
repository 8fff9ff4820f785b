// Stand-in for the QQ connect SDK: result callback of a QQ authorization.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
