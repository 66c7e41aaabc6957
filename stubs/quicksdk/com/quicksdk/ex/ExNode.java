// Stands in for the QuickSDK framework (com.quicksdk), which is not served here.
package com.quicksdk.ex;

public enum ExNode {
    INIT, LOGIN, LOGOUT, EXIT
}
