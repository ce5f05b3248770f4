package ru.brivaren.melbet.support.kafka.serde;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

import ru.brivaren.melbet.support.kafka.domain.EventKey;

/**
 * Stand-in for the maker's Kafka support library: an event key as the UTF-8 text
 * {@code status:sportId:eventId}.
 */
public class EventKeySerde implements Serde<EventKey> {

    @Override
    public Serializer<EventKey> serializer() {
        return (topic, key) -> String.join(":", key.getStatus(), key.getSportId(), key.getEventId())
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Deserializer<EventKey> deserializer() {
        return (topic, data) -> {
            String[] parts = new String(data, StandardCharsets.UTF_8).split(":", 3);
            return EventKey.builder().status(parts[0]).sportId(parts[1]).eventId(parts[2]).build();
        };
    }
}
