/*
 * Summary of one event, matching the detailed form's fields but without odds; Lombok generates
 * accessors and builder.
 */
package ru.brivaren.melbet.odds.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EventOverViewDto {
    private String id;
    private String home;
    private String away;
    private Long durationInSeconds;
    private String score;
}
