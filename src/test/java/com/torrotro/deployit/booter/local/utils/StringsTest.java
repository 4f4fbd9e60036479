/*
 * Checks that split trims pieces, drops empty ones, and takes the separator literally, so "." is
 * no regex wildcard.
 */
package com.torrotro.deployit.booter.local.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class StringsTest {

  @Test
  void splitTrimsThePiecesAndDropsEmptyOnes() {
    assertEquals(List.of("/a", "/b c"), Strings.split(" /a ,, /b c ,", ","));
    assertEquals(List.of("a", "b"), Strings.split("a.b", "."));
    assertEquals(List.of(), Strings.split("", ","));
  }
}
