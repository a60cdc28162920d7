/*
 * Builds a Kafka-backed message queue server from a configuration record. It reads the broker
 * address list, normalizes it, and adds SASL settings through KafkaUtil. It then opens an admin
 * client and proves the brokers can be reached by listing topics. Only after that check passes is
 * the same client handed to a new KafkaServer. If the check fails, the error names the
 * configuration record.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import static org.apache.kafka.clients.admin.AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.kafka.clients.admin.AdminClient;

public class ExternalKafkaFactory implements MessageQueueServerFactory {

    @Override
    public boolean supportCustomParam() {
        return true;
    }

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        Map<String, Object> conf  = new HashMap<>();
        String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
        // A missing or blank address is rejected before any Kafka client is built, so no threads
        // or sockets are opened for an unusable record.
        if(StringUtil.isEmpty(bootstrapServers)) {
            throw new IscBizException(ResManager.loadKDString("连接地址不能为空。", "ExternalKafkaFactory_0", "isc-iscb-platform-core", new Object[0]));
        }
        // Spaces are removed so that an entry such as "h1:9092, h2:9092" becomes
        // "h1:9092,h2:9092". Both the client and the broker count below then see a clean list.
        bootstrapServers = bootstrapServers.replace(" ","");
        conf.put(BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        KafkaUtil.checkSaslJaas(conf,cfg);
        AdminClient adminClient = AdminClient.create(conf);
        try {
            // Listing topics within 20 seconds checks that the brokers are reachable and accept
            // the credentials before any server object is returned. A failed check closes the
            // admin client at once, so its threads and connections do not outlive the attempt.
            adminClient.listTopics().names().get(20, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            adminClient.close(Duration.ZERO);
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            // The record's name and number go into the error so the user can tell which configured
            // connection failed, and the cause's message is appended.
            throw ConnectorError.KAFKA_CONNECT_ERROR.create(e ,name, number, StringUtil.getMessage(e));
        }
        // The broker count is the number of commas plus one. For "h1:9092,h2:9092,h3:9092" that is
        // 2 + 1 = 3, and KafkaServer uses this count for its partition and replica settings.
        return new KafkaServer(adminClient, cfg, bootstrapServers, StringUtil.count(bootstrapServers, ",") + 1);
    }

}
