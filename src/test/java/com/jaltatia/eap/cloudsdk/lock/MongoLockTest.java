/*
 * Tests the Mongo-backed cluster lock against an in-memory MongoDB server, through a Spring
 * context that applies the SDK's configuration with AOP proxies. The first test sends
 * ApiHttpClient calls in distributed slave mode and uses latches to keep one call inside
 * DEVICE.master while a second call waits. The second test calls MongoLockService.tryLock and
 * releaseLock directly. Both tests share the static server, context and DEVICE; start() must bind
 * the server before the context is built, and stop() tears both down.
 */
package com.jaltatia.eap.cloudsdk.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.StandIn;
import com.jaltatia.eap.cloudsdk.SystemMode;
import com.jaltatia.eap.cloudsdk.config.CloudSdkConfig;
import com.jaltatia.eap.cloudsdk.httpclient.ApiHttpClient;
import com.mongodb.client.MongoClients;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MongoLockTest {

    private static final StandIn.Device DEVICE = StandIn.device();

    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());

    private static AnnotationConfigApplicationContext context;

    /** The controller's context: AOP proxies, a MongoTemplate and the SDK's configuration. */
    @Configuration
    @EnableAspectJAutoProxy
    @Import(CloudSdkConfig.class)
    static class Controller {

        @Bean
        MongoTemplate mongoTemplate() {
            // Reads the server's connection string, so the server must already be bound when the
            // context is created.
            return new MongoTemplate(MongoClients.create(MONGO.getConnectionString()), "controller");
        }

        @Bean
        ApiHttpClient apiHttpClient() {
            return new ApiHttpClient(DEVICE);
        }
    }

    @BeforeAll
    static void start() {
        // Port 0 lets the system choose a free port.
        MONGO.bind("localhost", 0);
        context = new AnnotationConfigApplicationContext(Controller.class);
    }

    @AfterAll
    static void stop() {
        // The context, and the Mongo client it holds, is closed before the server shuts down.
        context.close();
        MONGO.shutdownNow();
    }

    private static Document lock() {
        // Gives the lock document, or null when no lock is held.
        return context.getBean(MongoTemplate.class).findById(MongoLockService.LOCK_KEY, Document.class, "distributed_locks");
    }

    @Test
    void lockedMethodsHoldTheClusterLockForTheCall() throws Exception {
        ApiHttpClient api = context.getBean(ApiHttpClient.class);
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<Document> heldLock = new CompletableFuture<>();
        DEVICE.mode = SystemMode.DISTRIBUTED_SLAVE;
        DEVICE.master = () -> {
            // Records the lock document as it stands while the first call is still inside its
            // locked section.
            heldLock.complete(lock());
            inside.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        };

        CompletableFuture<JSONObject> first = CompletableFuture.supplyAsync(() -> call(api));
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        // The first call is already blocked in the old lambda. This one returns at once, so the
        // second call finishes as soon as it gets the lock.
        DEVICE.master = () -> null;
        CompletableFuture<JSONObject> second = CompletableFuture.supplyAsync(() -> call(api));
        // Gives an unlocked second call ample time to finish, so the next line shows that it is
        // waiting on the lock.
        Thread.sleep(600);
        assertFalse(second.isDone());
        release.countDown();

        assertEquals(-10000, first.get(10, TimeUnit.SECONDS).getInt("error_code"));
        assertEquals(-10000, second.get(10, TimeUnit.SECONDS).getInt("error_code"));
        // While the lock was held, its expiry lay in the future.
        assertTrue(heldLock.get().getDate("expireAt").after(new Date()));
        // After both calls, the lock document is gone.
        assertNull(lock());
    }

    private static JSONObject call(ApiHttpClient api) {
        try {
            return api.sendPostRequest("sites", new JSONObject());
        } catch (Exception e) {
            // The Supplier cannot throw checked exceptions, so they reach get() wrapped in an
            // ExecutionException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void tryLockFailsOnlyWhileAnUnexpiredLockIsHeldAndOnlyItsHolderReleasesIt() throws Exception {
        MongoLockService service = context.getBean(MongoLockService.class);

        assertTrue(service.tryLock("rules", 60));
        assertFalse(service.tryLock("rules", 60));
        service.releaseLock("rules");
        // A lease of 0 seconds expires at once, so after the 20 ms sleep the next tryLock takes
        // the lock over.
        assertTrue(service.tryLock("rules", 0));
        Thread.sleep(20);
        assertTrue(service.tryLock("rules", 60));

        assertTrue(service.tryLock("overrun", 0));
        Thread.sleep(20);
        // A pool thread takes over the expired lock.
        assertTrue(CompletableFuture.supplyAsync(() -> service.tryLock("overrun", 60)).get());
        // The main thread no longer holds the lock, so its release leaves the pool thread's lock
        // in place, and the next tryLock fails.
        service.releaseLock("overrun");
        assertFalse(service.tryLock("overrun", 60));
    }
}
