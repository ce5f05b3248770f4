package ru.brivaren.melbet.odds.api.service;

import java.util.Optional;
import java.util.stream.Stream;

import ru.brivaren.melbet.odds.api.domain.SportEvent;

public interface EventService {
    /**
     * Takes sportId first, then status, the reverse of the name's order.
     */
    Stream<SportEvent> getEventsByStatusAndSportId(String sportId, String status);

    Optional<SportEvent> get(String externalId, String sportId, String language);
}
