/*
 * Lists three deployment modes, each with a distributed flag, a role string and a lowercase alias.
 * fromAlias maps a configured alias back to a constant. The two predicate methods combine the flag
 * with the role, so STANDALONE, although it is PRIMARY, counts as neither.
 */
package com.jaltatia.eap.cloudsdk;

import org.apache.commons.lang3.StringUtils;

/**
 * Define SystemMode.
 *
 */
public enum SystemMode {

    /**
     * standalone.
     */
    STANDALONE(false, "PRIMARY", "standalone"),

    /**
     * Distributed master.
     */
    DISTRIBUTED_MASTER(true, "PRIMARY", "distributed_master"),

    /**
     * Distributed slave.
     */
    DISTRIBUTED_SLAVE(true, "SUBSYSTEM", "distributed_slave");

    private final boolean distributed;
    private final String systemRole;
    private final String alias;

    SystemMode(boolean distributed, String systemRole, String alias) {
        this.distributed = distributed;
        this.systemRole = systemRole;
        this.alias = alias;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public String getSystemRole() {
        return systemRole;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Matching ignores case, so "Distributed_Master" yields DISTRIBUTED_MASTER. Null, empty or
     * whitespace-only input throws IllegalArgumentException, and so does an alias that matches no
     * constant.
     */
    public static SystemMode fromAlias(String alias) {
        if (alias == null || StringUtils.isBlank(alias)) {
            throw new IllegalArgumentException("No enum constant with alias: " + alias);
        }
        for (SystemMode mode : SystemMode.values()) {
            if (mode.getAlias().equalsIgnoreCase(alias)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("No enum constant with alias: " + alias);
    }

    /**
     * True only for DISTRIBUTED_MASTER, because STANDALONE shares the PRIMARY role but is not
     * distributed.
     */
    public boolean isDistributedPrimary() {
        return distributed && "PRIMARY".equals(systemRole);
    }

    public boolean isDistributedSubSystem() {
        return distributed && "SUBSYSTEM".equals(systemRole);
    }
}
