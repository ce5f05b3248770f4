package ru.brivaren.melbet.odds.api.configuration.kafka;

import javax.validation.Valid;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * Конфигурационные параметры для функционирования и взаимодействия с Apache Kafka
 */
@Validated
@ConfigurationProperties("kafka")
@Getter
@Setter
@SuppressWarnings("unused")
public class KafkaProperties {
    /**
     * Partition count for every compacted store topic created at startup; validation rejects
     * values below 1.
     */
    @Min(1)
    private int numPartitions;
    /**
     * Used both for the created store topics and for Kafka Streams internal topics; must be at
     * least 1.
     */
    @Min(1)
    private short replicationFactor;
    @Valid
    @NotNull
    private Props props;
    /**
     * All three bindings are required and fully validated, since the topology reads every topic,
     * store topic and global store name.
     */
    @Valid
    @NotNull
    private Bindings bindings;

    /**
     * Конфигурационные параметры для взаимодействия с Apache Kafka
     */
    @Validated
    @Getter
    @Setter
    public static class Props {
        /**
         * Список серверов Apache Kafka
         */
        @NotBlank
        private String bootstrapServers;
        /**
         * Идентификатор клиента Apache Kafka
         */
        @NotBlank
        private String clientId;
        /**
         * Идентификатор приложения Apache Kafka
         */
        @NotBlank
        private String applicationId;
        /**
         * Количество попыток продюсера отправить запрос после первой ошибки
         */
        private int retries = 0;
        /**
         * Время ожидания продюсера перед повторной отправкой запроса
         */
        private int retryBackoffMs = 100;
        /**
         * Параметры SASL-аутентификации; пустая строка отключает SASL
         */
        private String saslJaasConfig = "";
    }

    /**
     * Параметры топиков
     */
    @Validated
    @Getter
    @Setter
    public static class TopicProperties {
        /**
         * Название топика
         */
        @NotBlank
        private String topic;
        /**
         * Название compact топика для хранения актуальных данных
         */
        @NotBlank
        private String storeTopic;
        /**
         * Идентификатор хранилища, смапленного на compact топик, для быстрого доступа
         */
        @NotBlank
        private String globalStore;
    }

    /**
     * Конфигурационные параметры для привязки топиков и хранилищ к программным объектам
     */
    @Validated
    @Getter
    @Setter
    public static class Bindings {
        /**
         * Параметры топиков изменений состояния событий
         */
        @Valid
        @NotNull
        private TopicProperties eventState;
        /**
         * Параметры топиков изменений счета событий
         */
        @Valid
        @NotNull
        private TopicProperties eventScore;
        /**
         * Параметры топиков изменений котировок исходов
         */
        @Valid
        @NotNull
        private TopicProperties outcomeOdds;
    }
}
