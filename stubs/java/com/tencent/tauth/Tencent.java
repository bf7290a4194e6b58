// Stand-in for the QQ connect SDK's entry point (QQ can't be had here).
package com.tencent.tauth;

public class Tencent {
}
