/*
 * Half-open interval over any Comparable type: contains accepts values from lower inclusive up to
 * upper exclusive, so Range(1, 5) holds 1 through 4 but not 5.
 */
package com.alsavex.common.library.utils;

import android.support.annotation.Keep;

/**
 * This represents a half-open range [lower, upper)
 */
@Keep
public class Range<T extends Comparable<? super T>> {
    T lower;
    T upper;
    public Range(T lower, T upper){
        this.lower = lower;
        this.upper = upper;
    }

    public Range(){

    }

    public boolean contains(T val){
        final boolean isLargerThanLowerBound = val.compareTo(lower) >= 0;
        final boolean isLessThanUpperBound = val.compareTo(upper) < 0;
        return isLargerThanLowerBound && isLessThanUpperBound;
    }
}
