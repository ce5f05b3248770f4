package ru.brivaren.melbet.support.kafka.serde;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

import ru.brivaren.melbet.outcomedef.NamedOutcome;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * Stand-in for the maker's Kafka support library: an odds key as the UTF-8 text
 * {@code status:sportId:eventId:outcome}.
 */
public class OddsKeySerde implements Serde<OddsKey> {

    @Override
    public Serializer<OddsKey> serializer() {
        return (topic, key) -> String.join(":", key.getStatus(), key.getSportId(), key.getEventId(),
                key.getOutcome().toString()).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Deserializer<OddsKey> deserializer() {
        return (topic, data) -> {
            String[] parts = new String(data, StandardCharsets.UTF_8).split(":", 4);
            return OddsKey.builder().status(parts[0]).sportId(parts[1]).eventId(parts[2])
                    .outcome(new NamedOutcome(parts[3])).build();
        };
    }
}
