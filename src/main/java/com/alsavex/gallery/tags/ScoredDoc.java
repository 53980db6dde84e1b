/*
 * Holds a document id with its relevance score and match details, filled in by RelatedMedia and
 * SuggestedMedia, plus a comparator that sorts the highest scores first.
 */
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
    public int compare(ScoredDoc doc, ScoredDoc other) {
      return compareScores(doc, other);
    }

    /**
     * Returns 1 when doc scores lower, so sorting puts higher scores first. NaN compares equal to
     * every score.
     */
    public int compareScores (ScoredDoc doc, ScoredDoc other) {
      if (doc.score < other.score) {
        return 1;
      } else if (doc.score > other.score) {
        return -1;
      } else {
        return 0;
      }
    }
  }
}
