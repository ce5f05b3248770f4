/*
 * Declares read-only access to three Kafka Streams key-value stores: event state and event score
 * by event key, and odds as Double values by odds key.
 */
package ru.brivaren.melbet.odds.api.store;

import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * Реализация стороджа для Кафка Streams KTable
 */
public interface KafkaStoreProvider {
    ReadOnlyKeyValueStore<EventKey, EventState> getEventStateStore();

    ReadOnlyKeyValueStore<EventKey, EventScore> getEventScoreStore();

    ReadOnlyKeyValueStore<OddsKey, Double> getOutcomeOddsStore();
}
