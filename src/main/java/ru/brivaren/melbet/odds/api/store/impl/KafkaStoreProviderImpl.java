/*
 * Supplies the three stores by looking each one up by name in the Kafka Streams instance held by
 * the Spring factory bean. Each store name comes from the global-store setting of its binding in
 * KafkaProperties.
 */
package ru.brivaren.melbet.odds.api.store.impl;

import lombok.AllArgsConstructor;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

import ru.brivaren.melbet.odds.api.configuration.kafka.KafkaProperties;
import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

@AllArgsConstructor
public class KafkaStoreProviderImpl implements KafkaStoreProvider {

    private final StreamsBuilderFactoryBean streamsBuilderFactoryBean;

    private final KafkaProperties kafkaProperties;

    @Override
    public ReadOnlyKeyValueStore<EventKey, EventState> getEventStateStore() {
        return store(kafkaProperties.getBindings().getEventState().getGlobalStore());
    }

    @Override
    public ReadOnlyKeyValueStore<EventKey, EventScore> getEventScoreStore() {
        return store(kafkaProperties.getBindings().getEventScore().getGlobalStore());
    }

    @Override
    public ReadOnlyKeyValueStore<OddsKey, Double> getOutcomeOddsStore() {
        return store(kafkaProperties.getBindings().getOutcomeOdds().getGlobalStore());
    }

    /**
     * A new lookup runs on every call, so nothing is cached here; Kafka Streams throws
     * InvalidStateStoreException when the instance is not running or the store is not yet
     * queryable.
     */
    private <K, V> ReadOnlyKeyValueStore<K, V> store(final String storeName) {
        return streamsBuilderFactoryBean.getKafkaStreams().store(storeName,
                QueryableStoreTypes.<K, V>keyValueStore());
    }
}
