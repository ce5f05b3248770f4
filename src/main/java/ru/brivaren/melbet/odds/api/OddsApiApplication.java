/*
 * Starts the Spring Boot application and binds the settings under the kafka prefix into
 * KafkaProperties, which the Kafka topic and topology configuration classes then read.
 */
package ru.brivaren.melbet.odds.api;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

import ru.brivaren.melbet.odds.api.configuration.kafka.KafkaProperties;

/**
 * Основной класс для запуска приложения
 */
@SpringBootApplication
@EnableConfigurationProperties(KafkaProperties.class)
public class OddsApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(OddsApiApplication.class, args);
    }
}
