/*
 * Queries sport events by status and sport id, either as a stream of all matches or as an Optional
 * for one event id.
 */
package ru.brivaren.melbet.odds.api.service;

import java.util.Optional;
import java.util.stream.Stream;

import ru.brivaren.melbet.odds.api.domain.SportEvent;

public interface EventService {
    Stream<SportEvent> getEventsByStatusAndSportId(String status, String sportId);

    Optional<SportEvent> get(String status, String sportId, String eventId);
}
