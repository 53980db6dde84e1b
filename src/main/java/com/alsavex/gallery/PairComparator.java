/*
 * A raw Comparator that casts both arguments to Pair and leaves the ordering to
 * SearchFragment.compareTags; any argument that is not a Pair throws ClassCastException at the
 * cast.
 */
package com.alsavex.gallery;

import android.support.v4.util.Pair;

import java.util.Comparator;

final class PairComparator implements Comparator {
  private final SearchFragment fragment;

  private PairComparator(SearchFragment fragment) {
    this.fragment = fragment;
  }

  public static Comparator create(SearchFragment fragment) {
    return new PairComparator(fragment);
  }

  @Override
  public int compare(Object o1, Object o2) {
    return fragment.compareTags((Pair) o1, (Pair) o2);
  }
}
