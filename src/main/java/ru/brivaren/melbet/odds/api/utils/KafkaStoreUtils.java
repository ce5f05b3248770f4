/*
 * Static helpers that read one event's state, score or outcome odds through a KafkaStoreProvider.
 * The odds helper returns an open iterator, which the caller must close.
 */
package ru.brivaren.melbet.odds.api.utils;

import org.apache.kafka.streams.state.KeyValueIterator;

import ru.brivaren.melbet.odds.api.domain.QueryOutcome;
import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

public final class KafkaStoreUtils {


    public static KeyValueIterator<OddsKey, Double> getOutcomeOdds(final KafkaStoreProvider kafkaStoreProvider,
                                                                   final String status, final String sportId,
                                                                   final String eventId) {
        // Both bounds share this builder: Java evaluates the arguments left to right, and each
        // build makes a new key, so the first key gets the lower outcome and the second gets the
        // upper one.
        OddsKey.OddsKeyBuilder oddsKeyBuilder = OddsKey.builder().status(status).sportId(sportId).eventId(eventId);
        QueryOutcome from = new QueryOutcome("");
        QueryOutcome to = new QueryOutcome("|");
        return kafkaStoreProvider.getOutcomeOddsStore().range(oddsKeyBuilder.outcome(from).build(), oddsKeyBuilder.outcome(to).build());
    }

    public static EventScore getEventScore(KafkaStoreProvider kafkaStoreProvider, EventKey eventKey) {
        // The store returns null when the key has no entry, and EventServiceImpl treats that as no
        // score.
        return kafkaStoreProvider.getEventScoreStore().get(eventKey);
    }

    public static EventState getEventState(KafkaStoreProvider kafkaStoreProvider, EventKey eventKey) {
        // A null result here makes EventServiceImpl.get return an empty Optional.
        return kafkaStoreProvider.getEventStateStore().get(eventKey);
    }

    /**
     * Throwing here stops the class from being instantiated, even through reflection.
     */
    private KafkaStoreUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
