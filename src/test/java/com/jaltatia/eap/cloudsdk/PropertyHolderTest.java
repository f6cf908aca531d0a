/*
 * Checks how PropertyHolder splits the SEF and device entry URL system properties into a domain
 * and a port, and that threads reading it for the first time at the same moment all get the
 * configured value. The properties are read once per loaded class, so each test loads a fresh copy
 * of PropertyHolder's bytecode in its own class loader and calls its static getters by reflection.
 * The property values seen at construction are put back after each test.
 */
package com.jaltatia.eap.cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PropertyHolderTest {

    private static final String SEF = "cloudaccess.sef.entry.url";

    private static final String DEVICE = "cloudaccess.device.entry.url";

    /**
     * Captured when JUnit builds the test instance, before any test changes the property; null
     * means it was unset.
     */
    private final String sef = System.getProperty(SEF);

    private final String device = System.getProperty(DEVICE);

    /**
     * Runs after each test, so a value set by one test never reaches a later test or other classes
     * in the same JVM.
     */
    @AfterEach
    void restore() {
        restore(SEF, sef);
        restore(DEVICE, device);
    }

    /**
     * System.setProperty throws NullPointerException on a null value, so a property that was unset
     * is cleared instead.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** PropertyHolder as a JVM that has not read the properties yet sees it. */
    private static Class<?> firstLoad() throws Exception {
        // Reads PropertyHolder.class from the classpath and defines it in a new child loader;
        // defineClass skips parent delegation, so every call yields a distinct class with new
        // static state that has read no properties yet.
        byte[] bytes;
        try (InputStream in = PropertyHolder.class.getResourceAsStream("PropertyHolder.class")) {
            bytes = in.readAllBytes();
        }
        return new ClassLoader(PropertyHolder.class.getClassLoader()) {
            // A method added by the anonymous subclass can still be called on the creating
            // expression, which gives access to the protected defineClass.
            Class<?> define() {
                return defineClass(PropertyHolder.class.getName(), bytes, 0, bytes.length);
            }
        }.define();
    }

    /**
     * Calls a static no-argument getter, so invoke gets a null receiver; checked reflection errors
     * are wrapped so the helper also works inside lambdas.
     */
    private static Object get(Class<?> holder, String getter) {
        try {
            return holder.getMethod(getter).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void entriesTakeThePortBeforeATrailingPath() throws Exception {
        // The trailing path after the port must be dropped: "sef.example:8443/sef" gives domain
        // "sef.example" and port 8443.
        System.setProperty(SEF, "sef.example:8443/sef");
        System.setProperty(DEVICE, "device.example:9443/device");
        Class<?> holder = firstLoad();

        assertEquals("sef.example", get(holder, "getSefDomain"));
        // The reflective result is a boxed Integer, which assertEquals matches against the int
        // 8443.
        assertEquals(8443, get(holder, "getSefPort"));
        assertEquals("device.example", get(holder, "getDeviceDomain"));
        assertEquals(9443, get(holder, "getDevicePort"));
    }

    @Test
    void threadsReadingFirstAllSeeTheConfiguredEntry() throws Exception {
        System.setProperty(SEF, "sef.example:8443");
        // Fifty runs, each on a fresh class, so that at least one run is likely to have the first
        // reads really overlap.
        for (int run = 0; run < 50; run++) {
            Class<?> holder = firstLoad();
            // All four threads block at the barrier and are released together, so their first
            // calls to the getter race each other.
            CyclicBarrier start = new CyclicBarrier(4);
            List<CompletableFuture<Object>> domains = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                domains.add(CompletableFuture.supplyAsync(() -> {
                    try {
                        start.await();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return get(holder, "getSefDomain");
                }, command -> new Thread(command).start()));
            }
            for (CompletableFuture<Object> domain : domains) {
                assertEquals("sef.example", domain.get());
            }
        }
    }
}
