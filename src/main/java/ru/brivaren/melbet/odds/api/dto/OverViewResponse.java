/*
 * Wraps a list of event summaries in one object under an events field.
 */
package ru.brivaren.melbet.odds.api.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class OverViewResponse {
    private List<EventOverViewDto> events;
}
