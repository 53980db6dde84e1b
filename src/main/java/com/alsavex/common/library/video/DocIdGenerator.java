/*
 * Turns a file path into a numeric-string document id by hashing a key joined with a timestamp:
 * either the file name plus its modification time, or the whole path with time 0.
 */
package com.alsavex.common.library.video;

import com.alsavex.common.library.Logger;

import java.io.File;

public class DocIdGenerator {
  private static final String TAG = DocIdGenerator.class.getSimpleName();

  public enum DocIdStrategy {
    /** Based on file name and last modified time **/
    FILE_NAME_AND_TIME,

    /** Same doc id for the same file path **/
    FILE_PATH_AS_NAME_NO_TIME
  }


  public static String generateDocId(String filePath, DocIdStrategy docIdStrategy) {
    String docId = null;
    if (docIdStrategy == DocIdStrategy.FILE_NAME_AND_TIME) {
      docId = DocIdGenerator.fileDocId(filePath);
    } else if (docIdStrategy == DocIdStrategy.FILE_PATH_AS_NAME_NO_TIME) {
      // With the time fixed at 0, a given path always maps to the same id even after the file
      // changes.
      docId = DocIdGenerator.hashDocId(filePath, 0);
    } else {
      Logger.fail(TAG, "Unknown docid strategy: " + docIdStrategy);
    }
    return docId;
  }

  public static String hashDocId(String key, long modifiedDate) {
    // The key and the date are joined as text before hashing, e.g. key a with date 0 hashes the
    // string a0.
    return Integer.toString((key + modifiedDate).hashCode());
  }

  private static String fileDocId(String filePath) {
    File file = new File(filePath);
    return hashDocId(file.getName(), file.lastModified());
  }

}
