package ru.brivaren.melbet.outcomedef;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

/**
 * Stand-in for the maker's outcome definitions: reads a JSON object key as an outcome.
 */
public class OutcomeKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
        return new NamedOutcome(key);
    }
}
