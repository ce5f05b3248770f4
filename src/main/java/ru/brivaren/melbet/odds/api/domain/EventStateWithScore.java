/*
 * Pairs an event's state with its score in one mutable holder. Lombok adds a builder, getters, and
 * setters that return this for chaining.
 */
package ru.brivaren.melbet.odds.api.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;

/**
 * Вспомогательный контейнер, содержащий статус и счет события.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
@Accessors(chain = true)
public class EventStateWithScore {

  private EventState eventState;
  private EventScore eventScore;

}
