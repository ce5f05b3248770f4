/*
 * Carries one event's details and its odds per outcome, with Lombok-generated accessors, builder
 * and constructors.
 */
package ru.brivaren.melbet.odds.api.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.outcomedef.OutcomeKeyDeserializer;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventDetailsDto {
    private String id;
    private String home;
    private String away;
    private Long durationInSeconds;
    private String score;
    /**
     * JSON map keys arrive as strings, and this key deserializer converts each one into an
     * Outcome.
     */
    @JsonDeserialize(keyUsing = OutcomeKeyDeserializer.class)
    private Map<Outcome, Double> odds;
}
