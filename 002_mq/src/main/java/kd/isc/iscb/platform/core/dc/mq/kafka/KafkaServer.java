/*
 * Represents one Kafka connection for the messaging layer. It holds the admin client given by the
 * factory and starts one KafkaConsumerTask per subscribed topic on KafkaThreadPool. For
 * publishing, it creates and caches one producer wrapper per topic. Subscribe and detach calls are
 * synchronized around a plain HashMap. Publishing reads a ReadLockFreeMap without locking and
 * takes the lock only when a producer has to be created.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import static org.apache.kafka.clients.producer.ProducerConfig.ACKS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.LINGER_MS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * @Description kafka服务类
 */
public class KafkaServer implements MessageQueueServer {

    private static Log logger = LogFactory.getLog(KafkaServer.class);
    /** 生产者集合 */
    private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
    /** 消费者集合 */
    private  Map<String,KafkaConsumerTask> consumers = new HashMap<String,KafkaConsumerTask>();
    private AdminClient adminClient;
    /** kafka mq 配置 */
    private DynamicObject cfg;
    private String bootstrapServers;
    /** 分区数量和备份数量 */
    private int numPartitions = 1;
    private int numReplication = 1;

    public KafkaServer(AdminClient adminClient, DynamicObject cfg, String bootstrapServers, int brokerNum) {
        this.adminClient = adminClient;
        this.cfg = cfg;
        this.bootstrapServers = bootstrapServers;
        if(brokerNum > 1){
            this.numPartitions = brokerNum;
            this.numReplication = brokerNum;
        }
    }

    @Override
    public DynamicObject getConfig() {
        return cfg;
    }

    @Override
    public long getId() {
        return D.l(cfg.getPkValue());
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver) {
        // Each topic can have one consumer per server. A second attach fails until detachListeners
        // has cleared the map.
        if (consumers.containsKey(topic)) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("Kafka主题（%s）已订阅！", "KafkaServer_2", "isc-iscb-platform-core", new Object[0]), topic));
        }
        // The topic is passed as both group id and topic. Each topic therefore gets a consumer
        // group named after itself, and any other consumer of that group shares its partitions.
        KafkaConsumerTask consumer = new KafkaConsumerTask(bootstrapServers, topic, topic, receiver, cfg);
        KafkaThreadPool.execute(consumer);
        consumers.put(topic, consumer);
        logger.info("Kafka主题（" + topic + "）消费者创建成功");
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver, String customParam) {
        if (consumers.containsKey(topic)) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("Kafka主题（%s）已订阅！", "KafkaServer_2", "isc-iscb-platform-core", new Object[0]), topic));
        }
        // Same as the overload above, but the JSON overrides reach the consumer configuration.
        KafkaConsumerTask consumer = new KafkaConsumerTask(bootstrapServers, topic, topic, receiver, cfg, customParam);
        KafkaThreadPool.execute(consumer);
        consumers.put(topic, consumer);
        logger.info("Kafka主题（" + topic + "）消费者创建成功");
    }

    @Override
    public synchronized void detachListeners() {
        // Each entry is removed before its task is paused, so the map ends up empty even if a
        // pause throws. The tasks stop on their own threads after their current poll.
        for (Iterator<Map.Entry<String, KafkaConsumerTask>> it = this.consumers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, KafkaConsumerTask> entry = it.next();
            it.remove();
            KafkaConsumerTask consumer = entry.getValue();
            try {
                consumer.pause();
            } catch (Exception err) {
                logger.warn("failed to close KafkaConsumerTask. KafkaConsumerTask = " + consumer, err);
            }
        }
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        // The custom parameter only matters when this topic's publisher is first created. Later
        // calls reuse the cached producer, whatever parameter they pass.
        getPublisher(topic, null).send(msg);
    }

    @Override
    public void publish(String topic, PublishedMessage msg, String customParam) {
        getPublisher(topic, customParam).send(msg);
    }

    /**
     * Fast path without the lock. createPublisher looks again under the lock, so two racing
     * threads still end up with a single producer per topic.
     */
    private Publisher getPublisher(String topic, String customParam) {
        Publisher p = this.publishers.get(topic);
        if (p != null) {
            return p;
        } else {
            return createPublisher(topic, customParam);
        }
    }

    private synchronized Publisher createPublisher(String topic, String customParam) {
        Publisher p = this.publishers.get(topic);
        if (p == null) {
            p = new Publisher(topic, bootstrapServers, cfg, customParam);
            this.publishers.put(topic, p);
        }
        return p;
    }

    /**
     * Wraps one KafkaProducer bound to one topic, built with this server's addresses, record and
     * custom parameters.
     */
    private static class Publisher {
        private KafkaProducer<String, byte[]> producer;
        private String topic;
        private String bootstrapServers;
        private DynamicObject cfg;
        private String customParam;

        private Publisher(String topic, String bootstrapServers, DynamicObject cfg, String customParam) {
            this.topic = topic;
            this.bootstrapServers = bootstrapServers;
            this.cfg = cfg;
            this.customParam = customParam;
            producer = createProducer();
        }

        private KafkaProducer<String, byte[]> createProducer() {
            return innerCreateProducer();
        }

        private KafkaProducer<String, byte[]> innerCreateProducer() {
            Map<String, Object> configs = new HashMap<>(4);
            configs.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
            // acks=all makes the broker confirm only after all in-sync replicas have the record.
            // Linger is 1000 ms, but the flush after each send keeps it from delaying delivery.
            configs.put(ACKS_CONFIG, "all");
            configs.put(LINGER_MS_CONFIG, "1000");
            configs.put(KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
            configs.put(VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArraySerializer");
            KafkaUtil.checkSaslJaas(configs,cfg);
            // The custom JSON is applied after SASL and can override anything except
            // bootstrap.servers.
            KafkaUtil.setCustomParam(configs, customParam);
            return new KafkaProducer<>(configs);
        }

        private void send(PublishedMessage msg) {
            // The constructor already creates the producer. This check rebuilds it only if the
            // field is null at send time.
            if (producer == null) {
                producer = createProducer();
                logger.info("Kafka主题（" + topic + "）生产者创建成功");
            }
            publish(msg);
        }

        private void publish(PublishedMessage msg) {
            // The record has no key, so the producer's partitioner picks the partition. The send
            // itself is asynchronous and KafkaCallback receives its result. flush then blocks
            // until buffered records have been sent, so each publish waits for its message.
            producer.send(new ProducerRecord<>(topic, msg.getData()), new KafkaCallback(msg));
            producer.flush();
            logger.info("Kafka主题（" + topic + "）发送消息成功");
        }
    }
}
