/*
 * Grants and releases named locks through one MongoDB document per key in the distributed_locks
 * collection, with the key as _id. tryLock upserts that document only when it is missing or past
 * its expireAt, recording the caller as owner. releaseLock deletes it only when the owner still
 * matches, so a lock that expired and was taken by another holder is left alone.
 */
package com.jaltatia.eap.cloudsdk.lock;

import com.mongodb.client.result.UpdateResult;

import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class MongoLockService {

    @Autowired
    private MongoTemplate mongoTemplate;

    private static final String LOCK_COLLECTION = "distributed_locks"; // 使用这个集合作为列表来管理锁


    public static final String LOCK_KEY = "GLOBAL_CLOUD_SDK_LOCK";

    /**
     * Combined with the thread id in holder(), so release must run on the thread that acquired the
     * lock, through the same service object.
     */
    private final String instanceId = UUID.randomUUID().toString();

    private static final Logger logger = LoggerFactory.getLogger(MongoLockService.class);

    public boolean tryLock(String lockKey,long expireSeconds) {
        logger.debug("<Cloud Lock> try to get Lock: {}, expireSeconds {}, threadName {}",lockKey,expireSeconds,Thread.currentThread().getName());
        // 准备查询条件：匹配该key且未设置过期时间或已过期的锁
        Query query = Query.query(
                Criteria.where("_id").is(lockKey)
                .orOperator(
                        Criteria.where("expireAt").exists(false),
                        Criteria.where("expireAt").lt(new Date())
                )
        );
        // 准备更新操作
        Update update = new Update()
                .set("_id", lockKey)
                .set("owner", holder())
                .set("updateAt", new Date())
                .set("expireAt", new Date(System.currentTimeMillis() + expireSeconds * 1000)); // 设置过期时间
        try {
            // 使用 upsert 操作：如果不存在，就插入，如果存在则更新
            UpdateResult result = mongoTemplate.upsert(query, update, LOCK_COLLECTION);
            // Contention surfaces as an exception rather than a false value here. If the key
            // exists with a future expireAt, the query misses, the upsert tries to insert a
            // duplicate _id and fails on the unique index, and the catch returns false. A matched
            // count above zero means an expired lock, or one without expireAt, was taken over.
            boolean lockResult = result.getUpsertedId() != null || result.getMatchedCount() > 0;
            logger.debug("<Cloud Lock> get Lock: {}, expireSeconds {}, result {}, threadName {}",lockKey,expireSeconds,lockResult,Thread.currentThread().getName());

            // 检查是否成功插入或更新
            return lockResult;
        } catch (Exception e) {
            // 获取锁失败，返回 false
            logger.warn("<Cloud Lock> failed to get Lock: {}, expireSeconds {}, threadName {}",lockKey,expireSeconds,Thread.currentThread().getName(), e);
            return false;
        }
    }

    // 锁的持有者：本实例的标识与线程 id
    private String holder() {
        return instanceId + ":" + Thread.currentThread().getId();
    }

    public void releaseLock(String lockKey) {
        // 构建查询条件，按照 _id 和持有者查找并删除锁
        Query query = new Query();
        Criteria criteria = Criteria.where("_id").is(lockKey).and("owner").is(holder());
        query.addCriteria(criteria);

        // 执行删除操作
        mongoTemplate.remove(query, LOCK_COLLECTION);
    }
}
