/*
 * Event data as stored and read back through Jackson: teams, a plain Duration, score, and odds
 * keyed by Outcome. Odds keys arrive as JSON strings and are turned into Outcome instances by
 * OutcomeKeyDeserializer.
 */
package ru.brivaren.melbet.odds.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import ru.brivaren.melbet.betcalculator.score.AbstractScore;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

/**
 * Вспомогательный контейнтер, содержащий данные события.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
@ToString
public class StoredEvent {

  private String home;
  private String away;
  /**
   * Unlike SportEvent, this holds a raw java.time Duration, not a MatchDuration.
   */
  private Duration duration;
  private AbstractScore score;

  /**
   * Набор возможных исходов события.
   */
  @JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
  @Builder.Default
  private Map<Outcome, Double> odds = new HashMap<>();
}
