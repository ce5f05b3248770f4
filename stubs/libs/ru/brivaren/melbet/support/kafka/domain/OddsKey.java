package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;

import ru.brivaren.melbet.outcomedef.Outcome;

/**
 * Stand-in for the maker's Kafka support library: the key of one outcome's odds of an event.
 */
@Value
@Builder
public class OddsKey {
    String status;
    String sportId;
    String eventId;
    Outcome outcome;
}
