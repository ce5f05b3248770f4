/*
 * Writes an Outcome to JSON as a plain string taken from its toString().
 */
package ru.brivaren.melbet.odds.api.domain;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import ru.brivaren.melbet.outcomedef.Outcome;

public class OutcomeSerializer extends JsonSerializer<Outcome> {

  @Override
  public void serialize(
      Outcome value,
      JsonGenerator gen,
      SerializerProvider serializers
  ) throws IOException {
    // The output is a quoted JSON text value, not an object, so any structure inside the Outcome
    // is flattened to its string form.
    gen.writeString(value.toString());
  }
}
