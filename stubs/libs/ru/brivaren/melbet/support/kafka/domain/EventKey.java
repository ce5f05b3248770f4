package ru.brivaren.melbet.support.kafka.domain;

import lombok.Builder;
import lombok.Value;

/**
 * Stand-in for the maker's Kafka support library: the key of an event's state and score records.
 */
@Value
@Builder
public class EventKey {
    String status;
    String sportId;
    String eventId;
}
