package com.alsavex.gallery.tags;

import java.util.Comparator;

public class ScoredDoc {
  public String docId;
  public double score;
  public int numTermsMatch;
  public boolean noLowIdfMatchBoost; // Additional boost that can be given if no matches had low idf

  public ScoredDoc() {

  }

  public ScoredDoc(String docId, double score) {
    this.docId = docId;
    this.score = score;
  }

  @Override
  public String toString() {
    return "[docid: "+docId+", score:"+score
      + ", numTermsMatch: "+numTermsMatch
      + ", noLowIdfMatchBoost: "+noLowIdfMatchBoost+"]" ;
  }

  public static class DescendingScoreComparator implements Comparator<ScoredDoc> {
    @Override
    public int compare(ScoredDoc o1, ScoredDoc o2) {
      return compareScores(o1, o2);
    }

    public int compareScores (ScoredDoc o1, ScoredDoc o2) {
      if (o1.score < o2.score) {
        return 1;
      } else if (o1.score > o2.score) {
        return -1;
      } else {
        return 0;
      }
    }
  }
}
