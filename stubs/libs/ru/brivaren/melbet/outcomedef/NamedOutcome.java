package ru.brivaren.melbet.outcomedef;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the maker's outcome definitions: an outcome known by its name, such as W1, X or W2.
 */
@EqualsAndHashCode
@RequiredArgsConstructor
public class NamedOutcome implements Outcome {
    private final String name;

    @Override
    public String toString() {
        return name;
    }
}
