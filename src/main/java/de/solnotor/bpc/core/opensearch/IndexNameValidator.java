/*
 * Checks a candidate OpenSearch index name against a set of naming rules and returns false at the
 * first rule it breaks; null or empty input is rejected at once.
 */
package de.solnotor.bpc.core.opensearch;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class IndexNameValidator {

  /**
   * Matches any whitespace or one of , : " * + / \ | ? # > <. A single match anywhere in the name
   * rejects it.
   */
  private static final Pattern INVALID_CHARS = Pattern.compile("[\\s,:\\\"*+/\\\\|?#><]");

  public static boolean isValidIndexName(String indexName) {
    if (indexName == null || indexName.isEmpty()) {
      return false;
    }

    // Check lowercase rule
    if (!indexName.equals(indexName.toLowerCase())) {
      return false;
    }

    // Cannot start with _ or -
    if (indexName.startsWith("_") ||indexName.startsWith("-") ) {
      return false;
    }

    // Check invalid characters and spaces
    if (INVALID_CHARS.matcher(indexName).find()) {
      return false;
    }

    // Max byte length is 255, non-ASCII characters might count as multiple bytes
    if (indexName.getBytes(StandardCharsets.UTF_8).length > 255) {
      return false;
    }

    // Cannot be "." or ".."
    if (".".equals(indexName) || "..".equals(indexName)) {
      // The strings . and .. contain none of the characters rejected above, so they need this
      // separate check.
      return false;
    }

    return true;
  }
}
