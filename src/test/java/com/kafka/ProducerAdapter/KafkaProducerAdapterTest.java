/*
 * Exercises the shared adapter instance against an embedded broker and against a port with no
 * listener. Each test builds its own producer through init and hands it to the adapter before
 * sending. capture swaps System.out or System.err for a buffer while one send runs, so the tests
 * can match the adapter's printed success or failure lines.
 */
package com.kafka.ProducerAdapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Creates the "orders" topic on an embedded broker, which is injected as the broker parameter of
 * the first test.
 */
@EmbeddedKafka(topics = "orders")
class KafkaProducerAdapterTest {

    private final KafkaProducerAdapter adapter = KafkaProducerAdapter.getInstance();

    @Test
    void keyedAndUnkeyedSendsReachTheBroker(EmbeddedKafkaBroker broker) throws Exception {
        try (KafkaProducer<String, String> producer = init(broker.getBrokersAsString(), 30000)) {
            // Each send flushes, so its success line is printed before it returns.
            for (Runnable send : List.<Runnable>of(() -> adapter.send("orders", "k1", "v1"), () -> adapter.send("orders", "v2"))) {
                String out = capture(System.out, System::setOut, send);
                // Exactly one match is required per send; the captured output doubles as the
                // failure message.
                assertEquals(1, Pattern.compile("meta:topic:orders, partition:\\d+, offset:\\d+").matcher(out).results().count(), out);
            }
        }
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(
                KafkaTestUtils.consumerProps(broker, "test", false), new StringDeserializer(), new StringDeserializer())) {
            // Subscribes the consumer to "orders" and waits until partitions are assigned, so
            // reads start from the earliest offset.
            broker.consumeFromAnEmbeddedTopic(consumer, "orders");
            Set<String> records = new HashSet<>();
            // Waits up to 10 seconds for at least two records; a set is used because record order
            // across partitions isn't fixed.
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(10), 2).forEach(r -> records.add(r.key() + "=" + r.value()));
            // The unkeyed send has a null key, which string concatenation renders as "null".
            assertEquals(Set.of("k1=v1", "null=v2"), records);
        }
    }

    @Test
    void failedSendIsPrintedAndResentOnce() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and closing the socket leaves it unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Nothing listens on the port, so each send fails once max.block.ms runs out.
        try (KafkaProducer<String, String> producer = init("localhost:" + port, 500)) {
            String err = capture(System.err, System::setErr, () -> adapter.send("orders", "k1", "v1"));
            // The sequence numbers 0 then 1 show the first attempt plus exactly one resend.
            assertEquals(List.of("0", "1"), Pattern.compile("seq:(\\d+)").matcher(err).results().map(m -> m.group(1)).toList(), err);
        }
    }

    private KafkaProducer<String, String> init(String servers, int maxBlockMs) throws Exception {
        KafkaProducer<String, String> producer = new KafkaProducer<>(
                Map.of("bootstrap.servers", servers, "max.block.ms", maxBlockMs), new StringSerializer(), new StringSerializer());
        adapter.init(producer);
        return producer;
    }

    private static String capture(PrintStream original, Consumer<PrintStream> set, Runnable run) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, and the finally block restores the
        // original stream even if the send throws.
        set.accept(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            set.accept(original);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
