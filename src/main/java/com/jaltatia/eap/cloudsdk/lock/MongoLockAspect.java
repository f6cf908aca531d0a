/*
 * Wraps each method annotated with MongoLock: it polls the lock service until the lock is granted,
 * runs the method, then releases the lock even when the method throws.
 */
package com.jaltatia.eap.cloudsdk.lock;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class MongoLockAspect {

    @Autowired
    private MongoLockService lockService;


    @Around("@annotation(mongoLock)")
    public Object handleLock(ProceedingJoinPoint joinPoint, MongoLock mongoLock) throws Throwable {
        String lockKey = mongoLock.value();

        // 尝试获取锁，直到获取成功
        while (!lockService.tryLock(lockKey, mongoLock.expireSeconds())) {
            // Polling has no upper bound, so a caller waits until the holder releases or the
            // lock's expireAt passes.
            Thread.sleep(200); // 等待200毫秒后重试
        }

        try {
            return joinPoint.proceed();
        } finally {
            // 释放锁
            lockService.releaseLock(lockKey);
        }
    }
}
