// Stand-in for the QQ connect SDK: why a share failed.
package com.tencent.tauth;

public class UiError {
}
