/*
 * Marks a method to run under a MongoDB-backed lock, naming the lock key and how many seconds the
 * lock stays valid.
 */
package com.jaltatia.eap.cloudsdk.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MongoLock {
    String value() default MongoLockService.LOCK_KEY; // 锁的key名称
    long expireSeconds() default 60; // 锁的过期时间
}
