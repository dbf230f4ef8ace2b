/*
 * Declares seven callbacks, each taking one String payload, for an implementer to handle per
 * request kind.
 */
package com.cf40.research.android.listener;

public interface BankWebViewListener {

    void getSession(String data);

    void getUserInfo(String data);

    void getEncryption(String data);

    void initTitleBar(String data);

    void showNavigationBar(String data);

    void toLogin(String data);

    void getContact(String data);
}
