/*
 * Registers one MongoLockService and one MongoLockAspect as Spring beans, each built with its
 * no-argument constructor, so other components can have them injected.
 */
package com.jaltatia.eap.cloudsdk.config;

import com.jaltatia.eap.cloudsdk.lock.MongoLockAspect;
import com.jaltatia.eap.cloudsdk.lock.MongoLockService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CloudSdkConfig {

    @Bean
    public MongoLockService mongoLockService() {
        return new MongoLockService();
    }

    @Bean
    public MongoLockAspect mongoLockAspect(){
        return new MongoLockAspect();
    }

}
