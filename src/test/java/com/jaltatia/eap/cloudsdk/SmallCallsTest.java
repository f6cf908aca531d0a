/*
 * Covers several small helpers: SystemMode.fromAlias with its mode checks, the URL host parsing in
 * CustomHttpClient, DNS lookup through DNSResolver, and LogCenter's switch for logging whole
 * requests. The last test captures System.err while ApiHttpClient sends two validate requests to
 * the HTTPS gateway set up by StandIn.
 */
package com.jaltatia.eap.cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.httpclient.ApiHttpClient;
import com.jaltatia.eap.cloudsdk.httpclient.CustomHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SmallCallsTest {

    @Test
    void systemModeFromAliasIgnoresCaseAndRefusesBlankOrUnknown() {
        // Matching ignores case, so "Distributed_Slave" and "distributed_slave" both give
        // DISTRIBUTED_SLAVE.
        assertEquals(SystemMode.DISTRIBUTED_SLAVE, SystemMode.fromAlias("Distributed_Slave"));
        assertTrue(SystemMode.fromAlias("distributed_slave").isDistributedSubSystem());
        assertTrue(SystemMode.fromAlias("distributed_master").isDistributedPrimary());
        // Blank, null and unknown aliases all throw IllegalArgumentException rather than returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> SystemMode.fromAlias(" "));
        assertThrows(IllegalArgumentException.class, () -> SystemMode.fromAlias(null));
        assertThrows(IllegalArgumentException.class, () -> SystemMode.fromAlias("cluster"));
    }

    @Test
    void parseHostTakesTheHostOfAUrl() {
        // Scheme, port, path and query are all removed, leaving only the host.
        assertEquals("api.example.com", CustomHttpClient.parseHost("https://api.example.com:8443/eap/v1?x=1"));
        assertEquals("localhost", CustomHttpClient.parseHost("localhost"));
        assertEquals("sef-gateway.service.example", CustomHttpClient.parseHost("https://sef-gateway.service.example/v1"));
        // An ftp URL gives null, and so does a null input.
        assertNull(CustomHttpClient.parseHost("ftp://files.example.com"));
        assertNull(CustomHttpClient.parseHost(null));
    }

    @Test
    void dnsResolverResolvesOrThrowsUnknownHost() throws Exception {
        assertTrue(Arrays.asList(DNSResolver.getAddresses("localhost")).stream().anyMatch(InetAddress::isLoopbackAddress));
        // Names under the reserved .invalid domain never resolve, so this lookup has to throw
        // UnknownHostException.
        assertThrows(UnknownHostException.class, () -> DNSResolver.getAddresses("no-such-host.invalid"));
    }

    @Test
    void logCenterShowsWholeRequestsOnlyWhenLogAllIsSet() throws Exception {
        ApiHttpClient api = new ApiHttpClient(StandIn.device());
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Autoflush is on, so every line written to System.err lands in the buffer before it is
        // read below.
        System.setErr(new PrintStream(log, true));
        try {
            // The first request goes out with logAll off and the second with it on; the finally
            // block turns it off and puts back the real stream even if a request throws.
            api.sendValidateRequest();
            LogCenter.setLogAll(true);
            api.sendValidateRequest();
        } finally {
            LogCenter.setLogAll(false);
            System.setErr(err);
        }

        assertTrue(log.toString().contains("Trimmed url is https://localhost/eap/v1/validate."));
        // Splitting on the hwId gives two pieces when it occurs exactly once, meaning only the
        // request logged with logAll on shows it.
        assertEquals(2, log.toString().split("hwId=0123456789ABCDEF0123456789ABCDEF").length);
    }
}
