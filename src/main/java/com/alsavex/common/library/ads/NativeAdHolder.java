package com.alsavex.common.library.ads;

// Stands in for a loaded AdMob native ad: ads are an outside service not rebuilt here, so none is ever made.

public class NativeAdHolder {
}
