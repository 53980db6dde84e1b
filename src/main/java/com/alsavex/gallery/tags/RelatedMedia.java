/*
 * Ranks documents that share selected tags with a given document, weighting each shared tag by its
 * inverse document frequency. The constructor reads the term document frequencies and the document
 * count from TagsStore once, and idf uses them for every later call. findRelated runs
 * findCandidateDocs to collect candidate ids by searching the store for each query tag. It then
 * scores each candidate with scoreCandidates and computeMatchScore, sorts by score descending and
 * keeps the top numResults.
 */
package com.alsavex.gallery.tags;

import com.alsavex.common.library.Logger;
import com.alsavex.common.library.database.Tags.TypedTag;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.gallery.utils.AppBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RelatedMedia {
  /**
   * This is the threshold between high and low idf terms: idf is below ln 2 exactly when a term
   * appears in more than half of all documents.
   */
  private static final double LN_2 = Math.log(2.0);

  private Map<String, Integer> termDocFrequency;
  private TagsStore tagsStore;
  private final int numDocs;
  private final int numTags;

  public RelatedMedia () {
    tagsStore = TagsStore.getInstance(AppBootstrap.appContext);
    termDocFrequency = tagsStore.getTermDocFrequency();
    numDocs = tagsStore.getNumDocs();
    numTags = tagsStore.getNumTags();
  }

  /**
   * The result may be a subList view of the sorted list, and it is shorter than numResults when
   * fewer candidates were found.
   */
  public List<ScoredDoc> findRelated(String docId, int numResults,
                                     int maxDocsToRetrieve) {
    Set<String> docIdSet = findCandidateDocs(docId, maxDocsToRetrieve);
    List<ScoredDoc> scoredDocs = scoreCandidates(docId, docIdSet);
    Collections.sort(scoredDocs, new ScoredDoc.DescendingScoreComparator());
    Logger.logDebug("RelatedMedia", "Sorted docs: " + scoredDocs);
    if (scoredDocs.size() > numResults) {
      scoredDocs = scoredDocs.subList(0, numResults);
    }
    return scoredDocs;
  }

  /**
   * The size bound is only checked after a tag's results are added, so the returned set can hold
   * more than maxDocsToRetrieve ids.
   */
  Set<String> findCandidateDocs(String docId, int maxDocsToRetrieve) {
    List<TypedTag> queryTags = tagsStore.getTags(docId).getFlattenedSelectedTags();
    // Look for docs which match high idf terms first
    Set<String> docsFound = new HashSet<>();
    for (TypedTag queryTag: queryTags) {
      double termIdf = idf(queryTag.tagSearchStr);
      // Tags missing from the frequency map get idf 0, so they are searched only in the low idf
      // pass.
      if (termIdf < LN_2) {
        continue;
      }
      List<String> idList = tagsStore.searchDocuments(queryTag, maxDocsToRetrieve);
      docsFound.addAll(idList);
      Logger.logDebug("RelatedMedia", "Found for high idf term: "+
        queryTag+" (idf: "+ termIdf +"), num matches: "+idList.size());
      if (docsFound.size() > maxDocsToRetrieve) {
        break;
      }
    }
    // Now look for docs which match low idf terms
    for (TypedTag queryTag: queryTags) {
      double termIdf = idf(queryTag.tagSearchStr);
      if (termIdf >= LN_2) {
        continue;
      }
      List<String> idList = tagsStore.searchDocuments(queryTag, maxDocsToRetrieve);
      docsFound.addAll(idList);
      Logger.logDebug("RelatedMedia", "Found for low idf term: "+
        queryTag+" (idf: "+ termIdf +"), num matches: "+idList.size());
      if (docsFound.size() > maxDocsToRetrieve) {
        break;
      }
    }
    // The query document matches its own tags; removing it here keeps it out of its own results.
    docsFound.remove(docId);
    Logger.logDebug("RelatedMedia", "Retrieved: "+docsFound.size()+" related docs.");
    return docsFound;
  }

  List<ScoredDoc> scoreCandidates(String docId, Set<String> candidateDocIds) {
    List<TypedTag> queryTags = tagsStore.getTags(docId).getFlattenedSelectedTags();
    // The set gives constant-time lookups. Duplicate query tags count once, while each duplicate
    // tag on the candidate side adds its idf again.
    Set<TypedTag> queryTagsSet = new HashSet<>(queryTags);
    List<ScoredDoc> scoredDocs = new ArrayList<>(candidateDocIds.size());
    for (String candidateDocId : candidateDocIds) {
      List<TypedTag> candidateDocTags = tagsStore.getTags(candidateDocId).getFlattenedSelectedTags();
      ScoredDoc scoredDoc = new ScoredDoc();
      scoredDoc.docId = candidateDocId;
      computeMatchScore(queryTagsSet, candidateDocTags, scoredDoc);
      Logger.logDebug("RelatedMedia", "scoreRelated: queryDoc: " + docId + "relatedDoc: " + candidateDocId
        + "\nqueryTerms: " + queryTagsSet
        + "\ndocTerms: " + candidateDocTags
        + "\nscoredDoc: " + scoredDoc);
      scoredDocs.add(scoredDoc);
    }
    Logger.logDebug("RelatedMedia", "Scored: "+scoredDocs.size()+" related docs.");
    return scoredDocs;
  }

  /**
   * For example, with 100 documents a term found in 10 of them gives ln 10 ≈ 2.30, and one found
   * in 60 gives ln(100/60) ≈ 0.51, which is below LN_2 ≈ 0.69. Unknown terms score 0.
   */
  private double idf(String term) {
    final Integer df = termDocFrequency.get(term);
    return (df == null) ? 0.0 : Math.log(((double) numDocs) / df);
  }

  /**
   * Sums the idf of every candidate tag found among the query tags, then multiplies by 1.2 when
   * none of them is a low idf term. With matches of idf 2.30 and 1.20 the score is 3.50 × 1.2 =
   * 4.20; adding a 0.51 match gives 4.01 with no boost. A candidate with no matches scores 0 but
   * still has noLowIdfMatchBoost set.
   */
  private double computeMatchScore(Set<TypedTag> queryTags, List<TypedTag> docTags, ScoredDoc scoredDoc) {
    double matchingTermsWeight = 0;
    boolean hasLowIdfMatch = false;
    int numTermsMatch = 0;
    for (TypedTag docTag : docTags) {
      if (queryTags.contains(docTag)) {
        ++numTermsMatch;
        String term = docTag.tagSearchStr;
        double termIdf = idf(term);
        matchingTermsWeight += termIdf;
        if (termIdf < LN_2) {
          hasLowIdfMatch = true;
        }
      }
    }
    if (!hasLowIdfMatch) {
      matchingTermsWeight *= 1.2; // Boost
    }
    scoredDoc.score = matchingTermsWeight;
    scoredDoc.numTermsMatch = numTermsMatch;
    scoredDoc.noLowIdfMatchBoost = !hasLowIdfMatch;
    Logger.logDebug("RelatedMedia", "computeMatchScore: queryTerms: "+queryTags
      + "\ndocTerms: "+docTags
      + "\nscoredDoc: " + scoredDoc);
    return matchingTermsWeight;
  }
}
