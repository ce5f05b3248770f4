/*
 * Declares the compacted store topics and the admin client that talks to the broker, except under
 * the test profile. After construction, init registers one NewTopic singleton for each of the
 * three store topics named in the bindings. Spring Kafka's KafkaAdmin, built from the same
 * connection settings, creates the NewTopic beans it finds in the context. Every store topic gets
 * the partition count and replication factor from the top-level Kafka properties.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

/**
 * Конфигурация Kafka топиков
 */
@Configuration
@RequiredArgsConstructor
@Profile("!test")
public class TopicsConfiguration {
    private final ConfigurableBeanFactory configurableBeanFactory;
    private final KafkaProperties kafkaProperties;

    /**
     * Инициализация Kafka топиков и их хранилищ
     */
    @PostConstruct
    public void init() {
        KafkaProperties.Bindings bindings = kafkaProperties.getBindings();
        // The store topic name doubles as the bean name, so two bindings sharing one storeTopic
        // would make registerSingleton fail on the duplicate name.
        registerNewCompactedTopicBean(bindings.getEventState().getStoreTopic());
        registerNewCompactedTopicBean(bindings.getEventScore().getStoreTopic());
        registerNewCompactedTopicBean(bindings.getOutcomeOdds().getStoreTopic());
    }

    /**
     * Конфигурация администратора с топиками
     */
    @Bean
    public KafkaAdmin admin() {
        Map<String, Object> configs = new HashMap<>();
        configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaProperties.getProps().getBootstrapServers());
        // An empty JAAS string leaves the client's default security settings in place; any
        // non-empty value switches to SASL_SSL with the PLAIN mechanism and passes the string on.
        if (!kafkaProperties.getProps().getSaslJaasConfig().isEmpty()) {
            configs.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
            configs.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
            configs.put(SaslConfigs.SASL_JAAS_CONFIG, kafkaProperties.getProps().getSaslJaasConfig());
        }
        return new KafkaAdmin(configs);
    }

    private void registerNewCompactedTopicBean(String topicName) {
        Map<String, String> props = new HashMap<>();
        // Compaction keeps only the latest value per key, which lets these topics hold current
        // state; a null value written later removes the key.
        props.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
        configurableBeanFactory.registerSingleton(topicName,
                new NewTopic(topicName, kafkaProperties.getNumPartitions(), kafkaProperties.getReplicationFactor())
                        .configs(props));
    }
}
