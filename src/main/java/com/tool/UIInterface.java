/*
 * Callbacks for showing and closing a blocking loading view.
 */
package com.tool;

public interface UIInterface {
    void onCloseLoadingView();

    void onShowLoadingView(String str);
}
