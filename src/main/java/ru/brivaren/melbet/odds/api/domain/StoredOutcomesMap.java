/*
 * A named HashMap from Outcome to odds, so Jackson can read it as a whole value with Outcome keys.
 */
package ru.brivaren.melbet.odds.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;

import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

@JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
public class StoredOutcomesMap extends HashMap<Outcome, Double> {
}
