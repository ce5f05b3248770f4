/*
 * Builds SportEvent objects from the queryable Kafka Streams stores that KafkaStoreProvider
 * supplies. Event state gives the teams, and event score adds duration and score. Outcome odds are
 * attached only by the single-event lookup. Listing by status and sport scans key ranges of the
 * state and score stores. The single lookup reads state and score by key through KafkaStoreUtils
 * and scans a range of odds.
 */
package ru.brivaren.melbet.odds.api.service.impl;

import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.AllArgsConstructor;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.springframework.stereotype.Service;

import ru.brivaren.melbet.odds.api.domain.SportEvent;
import ru.brivaren.melbet.odds.api.service.EventService;
import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.odds.api.utils.KafkaStoreUtils;
import ru.brivaren.melbet.outcomedef.Outcome;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

@Service
@AllArgsConstructor
public class EventServiceImpl implements EventService {

    private final KafkaStoreProvider kafkaStoreProvider;

    @Override
    public Stream<SportEvent> getEventsByStatusAndSportId(final String status,
                                                          final String sportId) {
        // "|" sorts after the characters used in event ids, so the range covers all events of the sport
        EventKey from = EventKey.builder().status(status).sportId(sportId).eventId("").build();
        EventKey to = EventKey.builder().status(status).sportId(sportId).eventId("|").build();
        // Both ranges include both ends and share the same bounds, so the state and score scans
        // cover the same key span.
        KeyValueIterator<EventKey, EventState> eventStateIterator = kafkaStoreProvider.getEventStateStore().range(from, to);


        KeyValueIterator<EventKey, EventScore> eventScoreIterator = kafkaStoreProvider.getEventScoreStore().range(from, to);

        // Events are keyed by the full key's toString so that score entries can be matched to them
        // later; Collectors.toMap throws IllegalStateException if two keys give the same string.
        Map<String, SportEvent> sportEventMap = StreamSupport.stream(Spliterators.spliteratorUnknownSize(eventStateIterator, 0), false)
                .collect(Collectors.toMap(kv -> kv.key.toString(), kv -> {
                    EventState eventState = kv.value;
                    return SportEvent.builder()
                            .id(kv.key.getEventId())
                            .home(eventState.getHome())
                            .away(eventState.getAway())
                            .build();
                }));
        eventStateIterator.close();

        // Scores are merged by changing the events already built; a score with no matching state
        // entry is dropped, so the state store decides which events are returned.
        eventScoreIterator.forEachRemaining(kv -> {
            SportEvent sportEvent = sportEventMap.get(kv.key.toString());
            if (sportEvent != null) {
                EventScore eventScore = kv.value;
                sportEvent.setDuration(eventScore.getDuration()).setScore(eventScore.getScore());
            }
        });
        eventScoreIterator.close();

        // Events come back in the map's iteration order, not in the store's key order.
        return sportEventMap.values().stream();
    }

    @Override
    public Optional<SportEvent> get(final String status, final String sportId,
                                   final String eventId) {
        EventKey eventKey = EventKey.builder().status(status).sportId(sportId).eventId(eventId).build();
        EventState eventState = KafkaStoreUtils.getEventState(kafkaStoreProvider, eventKey);
        EventScore eventScore = KafkaStoreUtils.getEventScore(kafkaStoreProvider, eventKey);
        // The odds iterator is opened before the code knows whether the event exists, and it is
        // closed below in either case.
        KeyValueIterator<OddsKey, Double> oddsIterator = KafkaStoreUtils.getOutcomeOdds(kafkaStoreProvider, status, sportId, eventId);

        // With no state entry the result is empty, even when a score or odds are stored for the
        // same key.
        Optional<SportEvent> sportEvent = Optional.ofNullable(eventState).map(state -> {
            SportEvent.SportEventBuilder builder = SportEvent.builder()
                    .id(eventId)
                    .home(state.getHome())
                    .away(state.getAway());

            Optional.ofNullable(eventScore).ifPresent(score -> builder.duration(score.getDuration()).score(score.getScore()));

            // Odds are keyed by outcome alone because the range fixes status, sport and event; a
            // repeated outcome would make toMap throw IllegalStateException.
            Map<Outcome, Double> odds = StreamSupport.stream(Spliterators.spliteratorUnknownSize(oddsIterator, 0), false)
                    .collect(Collectors.toMap(kv-> kv.key.getOutcome(), kv-> kv.value));

            builder.odds(odds);

            return builder.build();
        });
        oddsIterator.close();
        return sportEvent;
    }
}
