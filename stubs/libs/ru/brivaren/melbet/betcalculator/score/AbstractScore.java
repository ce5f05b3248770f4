package ru.brivaren.melbet.betcalculator.score;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Stand-in for the maker's bet calculator library: the score of a match.
 */
@JsonDeserialize(as = TextScore.class)
public abstract class AbstractScore {

    /**
     * The score as text, such as {@code "2:1"}.
     */
    @JsonValue
    public abstract String getScore();
}
