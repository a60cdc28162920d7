/*
 * Runs one Kafka consumer loop for a single topic on a worker thread and passes each record's byte
 * payload to a MessageReceiver. The constructors build the consumer settings: manual commits, at
 * most 10 records per poll, string keys and byte-array values, plus SASL and optional JSON
 * overrides. run creates the KafkaConsumer, subscribes it and polls until pause sets a volatile
 * flag, committing offsets synchronously after each batch. The consumer exists only inside run, so
 * the task object holds just configuration and the flag.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import static org.apache.kafka.clients.consumer.ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.MAX_POLL_RECORDS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * @Description kafka消费者任务
 */
public class KafkaConsumerTask implements Runnable {

    private static Log logger = LogFactory.getLog(KafkaConsumerTask.class);

    private final MessageReceiver receiver;
    private final String bootstrapServers;
    private final String groupId;
    private final String topic;
    /** kafka 配置参数 */
    private final Map<String, Object> configs;
    /** kafka 参数对象(mq 配置信息) */
    private final DynamicObject cfg;
    /** 是否暂停 */
    private volatile boolean pauseFlag = false;

    /**
     * 集群消费构造
     * @param bootstrapServers borker地址
     * @param groupId 消费者组
     * @param topic 主题
     * @param receiver 消费者注册
     * @param cfg kafka参数
     */
    public KafkaConsumerTask(String bootstrapServers, String groupId, String topic, MessageReceiver receiver, DynamicObject cfg) {
        // The map has to exist before initConsumerConfig writes into it.
        this.configs = new HashMap<>();
        this.bootstrapServers = bootstrapServers;
        this.groupId = groupId;
        this.topic = topic;
        this.receiver = receiver;
        this.cfg = cfg;
        initConsumerConfig();
    }

    /**
     * The custom JSON is applied after the base settings and SASL. Its keys can therefore override
     * any of them except bootstrap.servers, which setCustomParam strips out.
     */
    public KafkaConsumerTask(String bootstrapServers, String groupId, String topic, MessageReceiver receiver, DynamicObject cfg, String customParam) {
        this(bootstrapServers, groupId, topic, receiver, cfg);
        KafkaUtil.setCustomParam(this.configs, customParam);
    }

    // 初始 kafkaConsumer 参数
    private void initConsumerConfig() {
        configs.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        configs.put(GROUP_ID_CONFIG, groupId);
        // Auto-commit is off, so the interval setting below has no effect. Offsets advance only
        // through the commitSync call after each polled batch.
        configs.put(ENABLE_AUTO_COMMIT_CONFIG, false);
        configs.put(AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        // A batch of at most 10 records must be handled within the 300000 ms poll interval, or the
        // group rebalances. The 3000 ms heartbeat is under a third of the 10000 ms session
        // timeout.
        configs.put(MAX_POLL_RECORDS_CONFIG, "10");
        configs.put(SESSION_TIMEOUT_MS_CONFIG, "10000");
        configs.put(HEARTBEAT_INTERVAL_MS_CONFIG, "3000");
        configs.put(MAX_POLL_INTERVAL_MS_CONFIG, "300000");
        configs.put(KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        configs.put(VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        KafkaUtil.checkSaslJaas(this.configs,cfg);
    }

    @Override
    public void run(){
        KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(configs);
        try {
            consumer.subscribe(Collections.singletonList(topic));
            // The flag is read only between polls. After pause, the loop ends once the current
            // poll (up to 1000 ms) and its batch have finished.
            while (!pauseFlag) {
                ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofMillis(1000));
                for (ConsumerRecord<String, byte[]> record : records) {
                    try {
                        logger.info("receive success." + record);
                        // A handler failure is only logged. The record is still covered by the
                        // following commit, so it is not delivered again.
                        receiver.handleMessage(record.value());
                    } catch (Exception e) {
                        logger.warn("failed to handle message." + record, e);
                    }
                }
                // 提交
                try {
                    // A failed commit is logged and the loop goes on. The next successful commit
                    // stores the latest polled positions, which include this batch.
                    consumer.commitSync();
                } catch (Exception e) {
                    logger.warn("failed to commitSync offset.",e);
                }
            }
        } finally {
            try {
                // Closing leaves the consumer group, also when a poll has thrown. Errors here are
                // only logged because the task is ending anyway.
                consumer.close();
            } catch (Exception e) {
                logger.warn("failed to close consumer." + this.toString(),e);
            }
        }
    }

    /**
     * Only sets the flag; the worker thread closes the consumer itself when its loop ends.
     */
    public void pause() {
        pauseFlag = true;
    }

    @Override
    public String toString() {
        // Leaves out configs and cfg, so this text, which appears in the close-failure log,
        // carries no credentials.
        return "KafkaConsumerTask{" +
                "bootstrapServers='" + bootstrapServers + '\'' +
                ", groupId='" + groupId + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }

}
