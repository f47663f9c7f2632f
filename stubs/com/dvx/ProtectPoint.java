// Stand-in for the protection library's entry point: it can't be had here. The SDK only constructs it.
package com.dvx;

public class ProtectPoint {
}
