/*
 * Mutable event model that both controllers read: id, teams, a MatchDuration, score, and odds
 * keyed by Outcome. Lombok adds a builder and chained setters.
 */
package ru.brivaren.melbet.odds.api.domain;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.outcomedef.Outcome;

@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
@ToString
@Accessors(chain = true)
public class SportEvent {

  private String id;
  private String home;
  private String away;
  private MatchDuration duration;
  private AbstractScore score;
  /**
   * A builder that never sets odds yields an empty map rather than null.
   */
  @Builder.Default
  private Map<Outcome, Double> odds = new HashMap<>();
}
