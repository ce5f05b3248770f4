package ru.brivaren.melbet.outcomedef;

/**
 * Stand-in for the maker's outcome definitions: an outcome of an event, written as its
 * {@code toString()} text.
 */
public interface Outcome {
}
