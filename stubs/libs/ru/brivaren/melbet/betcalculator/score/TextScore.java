package ru.brivaren.melbet.betcalculator.score;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Stand-in for the maker's bet calculator library: a score read from its JSON text.
 */
public class TextScore extends AbstractScore {
    private final String score;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public TextScore(String score) {
        this.score = score;
    }

    @Override
    public String getScore() {
        return score;
    }
}
