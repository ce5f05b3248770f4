/*
 * Builds the Kafka Streams topology that keeps current event states, event scores and outcome odds
 * in compacted store topics and exposes each topic as a named global store. Raw score and odds
 * updates are copied unchanged to their store topics. Event-state updates are split by the status
 * in their key. Ordinary statuses are written to the state store topic. A finishing status
 * produces null tombstones that delete the score, the state and every odds entry stored under the
 * matching earlier status. The odds cleanup finds those entries by reading the global odds store
 * through KafkaStoreProvider, which it fetches from the application context while processing.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.odds.api.store.impl.KafkaStoreProviderImpl;
import ru.brivaren.melbet.odds.api.utils.KafkaStoreUtils;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;
import ru.brivaren.melbet.support.kafka.serde.OddsKeySerde;

/**
 * Конфигурация Kafka топологии для взаимодействия с топиками
 */
@Configuration
@RequiredArgsConstructor
@Profile("!test")
@EnableKafkaStreams
public class TopologyConfiguration {

    /**
     * Maps a finishing status to the status whose stored records it removes; its key set also
     * decides which branch an event-state record takes.
     */
    private static final Map<String, String> REMOVING_STATUSES;

    private final ObjectMapper objectMapper;
    private final KafkaProperties kafkaProperties;
    private final ApplicationContext applicationContext;

    /**
     * Конфигурация для взаимодействия с топиками
     *
     * @return KafkaStreamsConfiguration
     */
    @Bean(name = "defaultKafkaStreamsConfig")
    KafkaStreamsConfiguration getStreamsConfig() {
        Map<String, Object> props = new HashMap<>();
        final KafkaProperties.Props configProps = kafkaProperties.getProps();
        props.put(StreamsConfig.CLIENT_ID_CONFIG, configProps.getClientId());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
        // Records are stamped with wall-clock processing time instead of the timestamp they carry.
        props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);
        // The replicationFactor property is a short; it is widened to int for the streams setting.
        props.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, (int) kafkaProperties.getReplicationFactor());
        if (!configProps.getSaslJaasConfig().isEmpty()) {
            props.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
            props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
            props.put(SaslConfigs.SASL_JAAS_CONFIG, configProps.getSaslJaasConfig());
            // With SASL enabled, the embedded producer retries up to Integer.MAX_VALUE times,
            // waits 300000 ms (five minutes) per request and may block for up to Long.MAX_VALUE
            // ms.
            props.put(StreamsConfig.producerPrefix(ProducerConfig.RETRIES_CONFIG), Integer.MAX_VALUE);
            props.put("producer.confluent.batch.expiry.ms", Long.MAX_VALUE);
            props.put(StreamsConfig.producerPrefix(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG), 300000);
            props.put(StreamsConfig.producerPrefix(ProducerConfig.MAX_BLOCK_MS_CONFIG), Long.MAX_VALUE);
        }
        return new KafkaStreamsConfiguration(props);
    }

    static {
        // There are two finishing statuses: "finished" clears data stored under "live", and
        // "finishedPreMatch" clears data stored under "preMatch". The map is made unmodifiable so
        // it cannot change once the class is initialised.
        Map<String, String> map = new HashMap<>();
        map.put("finished", "live");
        map.put("finishedPreMatch", "preMatch");
        REMOVING_STATUSES = Collections.unmodifiableMap(map);
    }

    /**
     * Настройка топологии в зависимости от GlobalKTable & KTable
     *
     * @param streamsBuilder построитель KStream
     * @return Topology
     */
    @Bean
    public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder) {
        // Each global table loads a whole store topic into a named local store, so a lookup by any
        // key needs no partition routing. The serdes given here must match the ones used when
        // writing to the same store topic below.
        KafkaProperties.Bindings bindings = kafkaProperties.getBindings();
        //создание global таблиц для быстрого доступа к хранилищам
        streamsBuilder.globalTable(bindings.getEventState().getStoreTopic(),
                Materialized.<EventKey, EventState, KeyValueStore<Bytes, byte[]>>as(bindings.getEventState().
                                getGlobalStore())
                        .withKeySerde(new EventKeySerde())
                        .withValueSerde(new JsonSerde<>(EventState.class, objectMapper)));
        streamsBuilder.globalTable(bindings.getEventScore().getStoreTopic(),
                Materialized.<EventKey, EventScore, KeyValueStore<Bytes, byte[]>>as(bindings.getEventScore().
                                getGlobalStore())
                        .withKeySerde(new EventKeySerde())
                        .withValueSerde(new JsonSerde<>(EventScore.class, objectMapper)));
        streamsBuilder.globalTable(bindings.getOutcomeOdds().getStoreTopic(),
                Materialized.<OddsKey, Double, KeyValueStore<Bytes, byte[]>>as(bindings.getOutcomeOdds().
                                getGlobalStore())
                        .withKeySerde(new OddsKeySerde())
                        .withValueSerde(Serdes.Double()));
        //сохранение в compact топики последней информации о событии
        streamsBuilder.stream(bindings.getEventScore().getTopic()).to(bindings.getEventScore().getStoreTopic());
        // Score and odds records are forwarded untransformed; after compaction each store topic
        // holds only the latest value per key. Event states are not copied here because they pass
        // through the branching below.
        streamsBuilder.stream(bindings.getOutcomeOdds().getTopic()).to(bindings.getOutcomeOdds().getStoreTopic());
        //создание потока для обработки данных об изменениях состояния событий
        KStream<EventKey, EventState> eventStateStream =
                streamsBuilder
                        .stream(bindings.getEventState().getTopic(),
                                Consumed.with(new EventKeySerde(),
                                        new JsonSerde<>(EventState.class, objectMapper)));
        //разделение потока по типам событий
        new KafkaStreamBrancher<EventKey,EventState>()
                .branch((eventKey, eventState) -> !REMOVING_STATUSES.containsKey(eventKey.getStatus()),
                        live -> live.to(bindings.getEventState().getStoreTopic(),
                                Produced.with(new EventKeySerde(),
                                        new JsonSerde<>(EventState.class, objectMapper))))
                .branch((eventKey, eventState) -> REMOVING_STATUSES.containsKey(eventKey.getStatus()),
                        finished -> {
                            // Each finishing record feeds all three cleanups, giving deletions in
                            // the odds, score and state store topics. The finishing record itself
                            // is never stored.
                            processFinishedOutcomeOdds(finished);
                            processFinishedEventScore(finished);
                            processFinishedEventState(finished);
                        })
                .onTopOf(eventStateStream);
        return streamsBuilder.build();
    }

    /**
     * Hands the factory bean that runs this topology, together with the Kafka properties, to
     * KafkaStoreProviderImpl, which gives query access to the global stores.
     */
    @Bean
    public KafkaStoreProvider kafkaStoreProvider
            (@Autowired StreamsBuilderFactoryBean streamsBuilderFactoryBean){
        return new KafkaStoreProviderImpl(streamsBuilderFactoryBean, kafkaProperties);
    }

    private void processFinishedOutcomeOdds(KStream<EventKey, EventState> kStream) {
        kStream.<OddsKey, Double>flatMap((k, v) -> {
                    // Only the finished branch reaches this code, so the key's status is always
                    // present in REMOVING_STATUSES and the lookup never returns null.
                    String removingEventStatus = REMOVING_STATUSES.get(k.getStatus());

                    List<KeyValue<OddsKey, Double>> list = new ArrayList<>();
                    // The store is queried with the earlier status, the sport id and the event id.
                    // For example, the key (finished, 1, 42) looks up odds stored for (live, 1,
                    // 42). Entries are copied into the list before try-with-resources closes the
                    // iterator, because the iterator cannot be read after it is closed.
                    try (KeyValueIterator<OddsKey, Double> oddsIterator = KafkaStoreUtils.getOutcomeOdds(
                            applicationContext.getBean(KafkaStoreProvider.class),
                            removingEventStatus, k.getSportId(), k.getEventId())) {
                        oddsIterator.forEachRemaining(kv -> list.add(KeyValue.pair(kv.key, kv.value)));
                    }
                    // An event with no stored odds returns an empty list and so emits nothing.
                    // Otherwise each found key is emitted again with its value replaced by null,
                    // which writes a tombstone for it.
                    return list;
                })
                .mapValues(value -> (Double) null)
                .to(kafkaProperties.getBindings().getOutcomeOdds().getStoreTopic(),
                        Produced.with(new OddsKeySerde(), Serdes.Double()));
    }

    private void processFinishedEventScore(KStream<EventKey, EventState> kStream) {
        kStream
                .map((k, v) -> {
                    // Rebuilds the key with the earlier status, keeping the sport and event ids.
                    // For example, ("finishedPreMatch", 3, 7) becomes ("preMatch", 3, 7), the key
                    // under which the score was stored.
                    String removingEventStatus = REMOVING_STATUSES.get(k.getStatus());
                    EventKey removedEventKey = EventKey.builder()
                            .status(removingEventStatus)
                            .sportId(k.getSportId())
                            .eventId(k.getEventId())
                            .build();
                    // Writing a null value to the compacted score store topic deletes that key,
                    // and the global score table drops it too.
                    return KeyValue.pair(removedEventKey, (EventScore) null);
                })
                .to(kafkaProperties.getBindings().getEventScore().getStoreTopic(),
                        Produced.with(new EventKeySerde(), new JsonSerde<>(EventScore.class, objectMapper)));
    }

    private void processFinishedEventState(KStream<EventKey, EventState> kStream) {
        kStream
                .map((k, v) -> {
                    String removingEventStatus = REMOVING_STATUSES.get(k.getStatus());
                    EventKey removedEventKey = EventKey.builder()
                            .status(removingEventStatus)
                            .sportId(k.getSportId())
                            .eventId(k.getEventId())
                            .build();
                    // Only the earlier-status key is deleted from the state store topic, so the
                    // event's ordinary state disappears once its finishing record arrives.
                    return KeyValue.pair(removedEventKey, (EventState) null);
                })
                .to(kafkaProperties.getBindings().getEventState().getStoreTopic(),
                        Produced.with(new EventKeySerde(), new JsonSerde<>(EventState.class, objectMapper)));
    }
}
