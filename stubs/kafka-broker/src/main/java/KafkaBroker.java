import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Stand-in for a Kafka broker: runs one embedded broker on localhost:9092 until stopped, with the
 * input topics that the service's application.yml names.
 */
public class KafkaBroker {

    public static void main(String[] args) throws InterruptedException {
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1, false, 1,
                "event-state", "event-score", "outcome-odds").kafkaPorts(9092);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("Kafka broker stand-in is running on " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
