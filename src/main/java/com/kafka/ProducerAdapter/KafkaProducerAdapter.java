/*
 * Publishes string records through one externally supplied Kafka producer and logs each outcome.
 * Callers get the single adapter from getInstance and must call init before any send, because the
 * producer sits in a static field shared by every caller and by the callback. Each send attaches a
 * SendCallback, and a failed record is resent once.
 */
package com.kafka.ProducerAdapter;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaProducerAdapter {

    private static KafkaProducer<String, String> kafkaProducer = null;

    private static KafkaProducerAdapter kafkaProducerAdapter = null;

    private KafkaProducerAdapter() {
    }

    public static KafkaProducerAdapter getInstance() {
        if (kafkaProducerAdapter == null) {// 检查实例，如果不存在，就进入同步代码块
            synchronized (KafkaProducerAdapter.class) {
                if (kafkaProducerAdapter == null) {// 再次检查实例，因为可能被其它线程拿到同步锁后已经创建
                    kafkaProducerAdapter = new KafkaProducerAdapter();
                }
            }
        }
        return kafkaProducerAdapter;
    }

    /**
     * Each call replaces the shared producer, so later sends from all callers use the newest one.
     */
    public void init(KafkaProducer producer) throws Exception{
        try {
            kafkaProducer = producer;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void send(String topic, String key, String message) {
        ProducerRecord record = new ProducerRecord(topic, key, message);
        kafkaProducer.send(record, new SendCallback(record, 0));
        // Flush blocks until buffered records complete, so the callback has run before send
        // returns.
        kafkaProducer.flush();
    }
    public void send(String topic, String message) {
        // With no key, the producer's partitioner picks the partition.
        ProducerRecord record = new ProducerRecord(topic,  message);
        kafkaProducer.send(record, new SendCallback(record, 0));
        kafkaProducer.flush();
    }

    static class SendCallback implements Callback {
        ProducerRecord<String, String> record;
        /**
         * Attempt counter, starting at 0 for the first send and 1 for the retry.
         */
        int sendSeq = 0;

        public SendCallback(ProducerRecord record, int sendSeq) {
            this.record = record;
            this.sendSeq = sendSeq;
        }

        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            if (e == null) {
                // Only the success path reads the metadata.
                String meta = new StringBuilder("topic:").append(recordMetadata.topic()).append(", partition:")
                        .append(recordMetadata.partition()).append(", offset:").append(recordMetadata.offset()).toString();
                System.out.println(new StringBuilder().append("数据发送成功!, record:").append(record.toString()).append(", meta:").append(meta).toString());
            } else {
                System.err.println(
                        new StringBuilder().append("数据发送失败！, seq:").append(sendSeq).append(", record:").append(record.toString()).append(", errmsg:").append(e.getMessage()).toString());
                // 失败后只重试一次
                if (sendSeq < 1) {
                    // Pre-increment gives the retry seq 1, so if the retry fails it logs seq 1 and
                    // the check 1 < 1 stops further resends.
                    kafkaProducer.send(record, new SendCallback(record, ++sendSeq));
                }
            }
        }
    }
}
