// Stand-in for the WeChat open SDK's API handle (WeChat can't be had here).
package com.tencent.mm.opensdk.openapi;

public interface IWXAPI {
}
