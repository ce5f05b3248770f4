/*
 * These tests run the whole service against the embedded broker and check its stores and HTTP
 * endpoints. A fresh producer per test writes raw records to the three input topics. Keys are
 * colon-joined as status:sportId:eventId, with the outcome appended for odds. Values are JSON
 * bytes for state and score, and a serialized double for odds. Results are read back either
 * straight from the stores through KafkaStoreUtils or over HTTP with TestRestTemplate. Store reads
 * go through eventually because the stores fill asynchronously. The random UUID in the application
 * id makes each context a new Streams application.
 */
package ru.brivaren.melbet.odds.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.config.TopicConfig;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.KeyValueIterator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.skyscreamer.jsonassert.JSONAssert;
import org.skyscreamer.jsonassert.JSONCompareMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.odds.api.utils.KafkaStoreUtils;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * The whole service on an embedded broker, fed in the formats that the README documents. Each test
 * keeps to sport ids of its own, since they share one context and its stores.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "kafka.props.application-id=odds-api-test-${random.uuid}")
@EmbeddedKafka(topics = {"event-state", "event-score", "outcome-odds"},
        bootstrapServersProperty = "kafka.props.bootstrap-servers")
@ExtendWith(OutputCaptureExtension.class)
class OddsApiApplicationTest {

    // This is the broker started by @EmbeddedKafka, whose address is also written into
    // kafka.props.bootstrap-servers for the service.
    @Autowired
    private EmbeddedKafkaBroker broker;
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private KafkaStoreProvider stores;
    @Autowired
    private StreamsBuilderFactoryBean streams;

    // Keys are strings and values raw bytes, so each send overload does its own value encoding;
    // the producer is opened before and closed after every test.
    private Producer<String, byte[]> producer;

    @BeforeEach
    void openProducer() {
        producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker), new StringSerializer(),
                new ByteArraySerializer());
    }

    @AfterEach
    void closeProducer() {
        producer.close();
    }

    @Test
    void createsCompactedStoreTopics() throws Exception {
        // This check is not retried, so these topics must already exist once the context has
        // started.
        List<String> storeTopics = List.of("event-state-store", "event-score-store", "outcome-odds-store");
        try (AdminClient admin = AdminClient.create(
                Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()))) {
            for (String topic : storeTopics) {
                // Only one resource is described, so the result map has exactly one entry and
                // next() takes it; get() throws, failing the test, if the topic is absent.
                Config config = admin.describeConfigs(List.of(new ConfigResource(ConfigResource.Type.TOPIC, topic)))
                        .all().get().values().iterator().next();
                assertThat(config.get(TopicConfig.CLEANUP_POLICY_CONFIG).value())
                        .isEqualTo(TopicConfig.CLEANUP_POLICY_COMPACT);
            }
        }
    }

    @Test
    void copiesStateScoreAndOddsIntoTheGlobalStores() throws Throwable {
        // The same event key goes to all three topics; the odds key only adds the outcome name W1.
        send("event-state", "live:1:42", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
        send("event-score", "live:1:42", "{\"duration\":\"PT90M\",\"score\":\"2:1\"}");
        send("outcome-odds", "live:1:42:W1", 1.85);

        EventKey key = EventKey.builder().status("live").sportId("1").eventId("42").build();
        eventually(() -> {
            EventState state = KafkaStoreUtils.getEventState(stores, key);
            assertThat(state.getHome()).isEqualTo("Spartak");
            assertThat(state.getAway()).isEqualTo("Zenit");
            EventScore score = KafkaStoreUtils.getEventScore(stores, key);
            // PT90M is read as an ISO-8601 duration of 90 minutes.
            assertThat(score.getDuration().getDuration()).isEqualTo(Duration.ofMinutes(90));
            assertThat(score.getScore().getScore()).isEqualTo("2:1");
            assertThat(odds("live", "1", "42")).isEqualTo(Map.of("W1", 1.85));
        });
    }

    @Test
    void finishedStatusesRemoveOnlyTheirEventsEntries() throws Throwable {
        // Event 41 of sport 4 is stored under two statuses, each with a score and two odds, so a
        // removal for one status can be told apart from the other.
        for (String status : List.of("live", "preMatch")) {
            send("event-state", status + ":4:41", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
            send("event-score", status + ":4:41", "{\"duration\":\"PT10M\",\"score\":\"0:0\"}");
            send("outcome-odds", status + ":4:41:W1", 1.5);
            send("outcome-odds", status + ":4:41:W2", 2.5);
        }
        // Event 42 is a neighbour in the same sport and status that must survive the removal of
        // event 41.
        send("event-state", "live:4:42", "{\"home\":\"CSKA\",\"away\":\"Dinamo\"}");
        send("outcome-odds", "live:4:42:W1", 3.0);
        eventually(() -> {
            assertStored("live", "41", true);
            assertStored("preMatch", "41", true);
            assertThat(odds("live", "4", "42")).hasSize(1);
        });

        // A finished record for event 41 is expected to clear only its live entries.
        send("event-state", "finished:4:41", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
        eventually(() -> assertStored("live", "41", false));
        // These checks need no retry, because the preMatch entries and event 42 were already seen
        // stored before the finished record was sent.
        assertStored("preMatch", "41", true);
        assertThat(odds("live", "4", "42")).hasSize(1);
        assertThat(KafkaStoreUtils.getEventState(stores, eventKey("live", "42"))).isNotNull();
        // The finished record is not itself kept as an event state.
        assertThat(KafkaStoreUtils.getEventState(stores, eventKey("finished", "41"))).isNull();

        // The body is an empty object, so the expected removal of the preMatch entries does not
        // depend on the value's content.
        send("event-state", "finishedPreMatch:4:41", "{}");
        eventually(() -> assertStored("preMatch", "41", false));
    }

    @Test
    void overviewListsTheEventsOfOneSportAndStatus() throws Throwable {
        // Sports 2 and 20 and the statuses live and preMatch are mixed so that the overview must
        // match the exact sport and status, not a prefix.
        send("event-state", "live:2:21", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
        send("event-score", "live:2:21", "{\"duration\":\"PT90M\",\"score\":\"2:1\"}");
        send("event-state", "live:2:22", "{\"home\":\"CSKA\",\"away\":\"Dinamo\"}");
        send("event-state", "live:20:201", "{\"home\":\"Other\",\"away\":\"Sport\"}");
        send("event-state", "preMatch:2:23", "{\"home\":\"Other\",\"away\":\"Status\"}");
        send("event-state", "preMatch:20:202", "{\"home\":\"Last\",\"away\":\"Sent\"}");
        eventually(() -> {
            // Event 202 is the last one sent; it is checked in the same retried block as the exact
            // comparison below.
            assertThat(rest.getForObject("/overview?status=preMatch&sportId=20", String.class)).contains("Last");
            // 5400 is 90 minutes in seconds. Event 22 has no score record, so both of its score
            // fields are null. NON_EXTENSIBLE fails on extra fields or events but accepts any
            // array order.
            assertJson("/overview?status=live&sportId=2", "{\"events\":["
                    + "{\"id\":\"21\",\"home\":\"Spartak\",\"away\":\"Zenit\",\"durationInSeconds\":5400,\"score\":\"2:1\"},"
                    + "{\"id\":\"22\",\"home\":\"CSKA\",\"away\":\"Dinamo\",\"durationInSeconds\":null,\"score\":null}]}");
        });
        // An unknown sport yields an empty list, not an error.
        assertJson("/overview?status=live&sportId=99", "{\"events\":[]}");
        // Leaving out sportId is a bad request.
        assertThat(rest.getForEntity("/overview?status=live", String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void detailsGiveOneEventWithItsOdds() throws Throwable {
        send("event-state", "live:3:31", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
        send("event-score", "live:3:31", "{\"duration\":\"PT90M\",\"score\":\"2:1\"}");
        // Event 310 starts with the digits of event 31, so its odds must not leak into the details
        // of 31.
        send("outcome-odds", "live:3:310:W1", 9.0);
        send("outcome-odds", "live:3:31:W1", 1.85);
        send("outcome-odds", "live:3:31:X", 3.4);
        send("outcome-odds", "live:3:31:W2", 4.1);
        eventually(() -> assertJson("/details?status=live&sportId=3&eventId=31",
                "{\"id\":\"31\",\"home\":\"Spartak\",\"away\":\"Zenit\",\"durationInSeconds\":5400,"
                        + "\"score\":\"2:1\",\"odds\":{\"W1\":1.85,\"X\":3.4,\"W2\":4.1}}"));

        // An event with no state gives 404, while a missing eventId parameter below gives 400.
        assertThat(rest.getForEntity("/details?status=live&sportId=3&eventId=32", String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(rest.getForEntity("/details?status=live&sportId=3", String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    /**
     * Kafka Streams warns of the iterators left open when it closes a store, so the requests and
     * the removal must leave none behind.
     */
    @Test
    void closesTheStoreIteratorsOfRequestsAndRemoval(CapturedOutput output) throws Throwable {
        send("event-state", "live:5:51", "{\"home\":\"Spartak\",\"away\":\"Zenit\"}");
        send("outcome-odds", "live:5:51:W1", 1.5);
        // The first request waits until the odds are stored. The next three steps each read the
        // stores: a miss, an overview, and a removal.
        eventually(() -> assertThat(rest.getForObject("/details?status=live&sportId=5&eventId=51", String.class))
                .contains("1.5"));
        rest.getForObject("/details?status=live&sportId=5&eventId=52", String.class);
        assertThat(rest.getForObject("/overview?status=live&sportId=5", String.class)).contains("51");
        send("event-state", "finished:5:51", "{}");
        // This waits for the removal to finish before the stores are closed.
        eventually(() -> assertThat(odds("live", "5", "51")).isEmpty());

        // Stopping the streams closes their stores, which is when any iterator still open would be
        // reported.
        streams.stop();
        streams.start();
        // The restart is awaited so that the captured output holds the whole stop and start.
        eventually(() -> assertThat(streams.getKafkaStreams().state()).isEqualTo(KafkaStreams.State.RUNNING));
        assertThat(output.getAll()).doesNotContain("open iterators");
    }

    private void send(String topic, String key, String json) throws Exception {
        // Blocking on get() makes each record acknowledged by the broker before the next send, so
        // records on one topic keep their order.
        producer.send(new ProducerRecord<>(topic, key, json.getBytes())).get();
    }

    private void send(String topic, String key, double odds) throws Exception {
        // DoubleSerializer writes the eight bytes of the double, which the outcome-odds topic
        // carries as its value.
        producer.send(new ProducerRecord<>(topic, key, new DoubleSerializer().serialize(topic, odds))).get();
    }

    private static EventKey eventKey(String status, String eventId) {
        // Sport 4 is fixed because only the removal test uses this key.
        return EventKey.builder().status(status).sportId("4").eventId(eventId).build();
    }

    // When stored is true, this expects the state, the score and exactly the two odds W1 and W2.
    // When false, it expects none of them.
    private void assertStored(String status, String eventId, boolean stored) {
        EventKey key = eventKey(status, eventId);
        assertThat(KafkaStoreUtils.getEventState(stores, key) != null).isEqualTo(stored);
        assertThat(KafkaStoreUtils.getEventScore(stores, key) != null).isEqualTo(stored);
        assertThat(odds(status, "4", eventId)).hasSize(stored ? 2 : 0);
    }

    private Map<String, Double> odds(String status, String sportId, String eventId) {
        Map<String, Double> odds = new HashMap<>();
        // Try-with-resources closes the store iterator, so the test itself leaves no open
        // iterators for the check in the closing test.
        try (KeyValueIterator<OddsKey, Double> iterator = KafkaStoreUtils.getOutcomeOdds(stores, status, sportId, eventId)) {
            // The outcome's text is used as the map key, so the map reads as outcome name to odds,
            // such as W1 to 1.85.
            iterator.forEachRemaining(kv -> odds.put(kv.key.getOutcome().toString(), kv.value));
        }
        return odds;
    }

    private void assertJson(String path, String expected) throws Exception {
        JSONAssert.assertEquals(expected, rest.getForObject(path, String.class), JSONCompareMode.NON_EXTENSIBLE);
    }

    /**
     * Repeats the check until it passes or a minute is over, since records reach the stores
     * asynchronously.
     */
    private static void eventually(Executable check) throws Throwable {
        // At 200 ms between attempts, 60000 ms allows about 300 tries.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                check.execute();
                return;
            } catch (Throwable e) {
                // An attempt that started before the deadline still runs in full; only a failure
                // after the deadline ends the loop.
                if (System.currentTimeMillis() > deadline) {
                    // The last failure is rethrown, so the report shows the real assertion rather
                    // than a timeout.
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
