package ru.brivaren.melbet.support.kafka.domain;

import lombok.Data;

import ru.brivaren.melbet.betcalculator.MatchDuration;
import ru.brivaren.melbet.betcalculator.score.AbstractScore;

/**
 * Stand-in for the maker's Kafka support library: the played time and the score of an event.
 */
@Data
public class EventScore {
    private MatchDuration duration;
    private AbstractScore score;
}
