/*
 * Fills the Kafka client configuration maps used by the admin client, the consumers and the
 * producers. It merges user-supplied JSON parameters into them. When the record carries
 * credentials, it also derives the security protocol, the SASL mechanism and a JAAS login line.
 * Each client builder in this package calls checkSaslJaas on its map, and producers, and consumers
 * given a custom parameter, then apply setCustomParam on top.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.CommonClientConfigs.SECURITY_PROTOCOL_CONFIG;
import static org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule.OAUTHBEARER_MECHANISM;

import com.sun.security.auth.module.Krb5LoginModule;

import java.util.Map;

import javax.security.auth.spi.LoginModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.security.scram.ScramLoginModule;

public class KafkaUtil {

    /**
     * Option name written into the JAAS line for user and password login modules.
     */
    private static final String SASL_P = "password";

    public static void setCustomParam(Map<String, Object> configs, String customParam) {
        // A null result from parsing leaves the configuration unchanged.
        Map<String ,Object> customMap = (Map<String, Object>)Json.toObject(customParam);
        if(customMap != null) {
            // Removing bootstrap.servers keeps the JSON from pointing the client at brokers other
            // than the record's address.
            customMap.remove(BOOTSTRAP_SERVERS_CONFIG);
            configs.putAll(customMap);
        }
    }

    public static void checkSaslJaas(Map<String, Object> configs, DynamicObject cfg) {

        String username = D.s(cfg.get("user"));
        String password = D.s(cfg.get("password"));
        // Without a user, no security keys are added and the client uses Kafka's default protocol.
        if(StringUtils.isEmpty(username)) {
            return;
        }
        String mechanismProtocol = D.s(cfg.get("mechanism_protocol"));
        // A password is required except with OAUTHBEARER, where only the user name is used, as the
        // subject claim.
        if (StringUtils.isEmpty(password) && ! OAUTHBEARER_MECHANISM.equals(mechanismProtocol)) {
            return;
        }
        String securityProtocol = D.s(cfg.get("security_protocol"));

        // Defaults to SASL_PLAINTEXT and PLAIN. For example, user "u" and password "p" with
        // nothing else set gives security.protocol SASL_PLAINTEXT, sasl.mechanism PLAIN and a
        // PlainLoginModule line with username "u" and password "p".
        if(StringUtils.isEmpty(securityProtocol)) {
            securityProtocol = SecurityProtocol.SASL_PLAINTEXT.name();
        }

        if(StringUtils.isEmpty(mechanismProtocol)) {
            mechanismProtocol = "PLAIN";
        }
        configs.put(SECURITY_PROTOCOL_CONFIG, securityProtocol);
        configs.put(SaslConfigs.SASL_MECHANISM, mechanismProtocol);

        setConfig(configs, cfg, username, password, mechanismProtocol);
    }

    private static void setConfig(Map<String, Object> configs, DynamicObject cfg, String username, String password, String mechanismProtocol) {
        // The mechanism must match one of these names exactly. Any other value throws, after the
        // protocol and mechanism keys have already been put into the map.
        switch (mechanismProtocol) {
            case "PLAIN": {
                setSaslJaasConfig(configs, PlainLoginModule.class, username, password);
                break;
            }
            case "SCRAM-SHA-256":
            case "SCRAM-SHA-512": {
                setSaslJaasConfig(configs, ScramLoginModule.class, username, password);
                break;
            }
            // Uses the unsecured OAuth login with the user name as the sub claim; the password is
            // ignored.
            case OAUTHBEARER_MECHANISM: {
                configs.put(SaslConfigs.SASL_JAAS_CONFIG,
                        OAuthBearerLoginModule.class.getName() + " required " + " unsecuredLoginStringClaim_sub=\""
                                + username + "\";");
                break;
            }
            case "GSSAPI": {
                // For Kerberos the password field carries the keytab path and the user field
                // carries the principal.
                configs.put(SaslConfigs.SASL_JAAS_CONFIG,
                        Krb5LoginModule.class.getName() + " required useKeyTab=true storeKey=true useTicketCache=true keyTab=\""
                                + password + "\"  principal=\""
                                + username + "\";");
                break;
            }
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的协议机制：%s","KafkaUtil_1","isc-iscb-platform-core",new Object[0]),mechanismProtocol));
        }
    }

    /**
     * Produces a line of the form "<module class> required username="<user>"
     * password="<password>";".
     */
    private static void setSaslJaasConfig(Map<String, Object> configs, Class<? extends LoginModule> securityClass, String username, String password) {
        configs.put(SaslConfigs.SASL_JAAS_CONFIG, securityClass.getName()
                + " required username=\"" + username + "\" "
                + SASL_P + "=\"" + password + "\";");
    }

}
