package ru.brivaren.melbet.betcalculator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Duration;

import lombok.Getter;

/**
 * Stand-in for the maker's bet calculator library: the played time of a match, in JSON an
 * ISO-8601 duration such as {@code "PT90M"}.
 */
@Getter
public class MatchDuration {
    @JsonValue
    private final Duration duration;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public MatchDuration(Duration duration) {
        this.duration = duration;
    }
}
