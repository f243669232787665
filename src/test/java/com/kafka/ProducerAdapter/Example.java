package com.kafka.ProducerAdapter;

import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Sends one record through the adapter to a one-node broker started in this JVM.
 * Arguments: topic key message, or topic message.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        broker.afterPropertiesSet();
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(
                Map.of("bootstrap.servers", broker.getBrokersAsString()), new StringSerializer(), new StringSerializer())) {
            KafkaProducerAdapter.getInstance().init(producer);
            if (args.length == 3) {
                KafkaProducerAdapter.getInstance().send(args[0], args[1], args[2]);
            } else {
                KafkaProducerAdapter.getInstance().send(args[0], args[1]);
            }
        } finally {
            broker.destroy();
        }
    }
}
