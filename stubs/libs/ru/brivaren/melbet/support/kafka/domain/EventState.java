package ru.brivaren.melbet.support.kafka.domain;

import lombok.Data;

/**
 * Stand-in for the maker's Kafka support library: the teams of an event.
 */
@Data
public class EventState {
    private String home;
    private String away;
}
