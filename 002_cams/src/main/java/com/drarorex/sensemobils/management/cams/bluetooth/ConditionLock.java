/*
 * Contract for a lock with acquire, release and an attached Condition.
 */
package com.drarorex.sensemobils.management.cams.bluetooth;

import java.util.concurrent.locks.Condition;

/**
 * Extension for condition locks
 */
interface ConditionLock {

    void acquire();

    void release();

    Condition getCondition();
}
