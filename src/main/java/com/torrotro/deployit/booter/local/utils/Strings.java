package com.torrotro.deployit.booter.local.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Strings {

  /**
   * The pieces of text between separators, trimmed. Empty pieces are dropped, so "" gives none.
   */
  public static List<String> split(String text, String separator) {
    List<String> pieces = new ArrayList<>();
    for (String piece : text.split(Pattern.quote(separator))) {
      if (!piece.trim().isEmpty()) {
        pieces.add(piece.trim());
      }
    }
    return pieces;
  }
}
