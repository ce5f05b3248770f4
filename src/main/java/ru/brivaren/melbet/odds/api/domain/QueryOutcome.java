/*
 * Wraps a given string as an Outcome whose toString() returns exactly that string.
 */
package ru.brivaren.melbet.odds.api.domain;

import lombok.RequiredArgsConstructor;

import ru.brivaren.melbet.outcomedef.Outcome;

@RequiredArgsConstructor
public class QueryOutcome implements Outcome {
  private final String str;

  @Override
  public String toString() {
    return str;
  }
}
