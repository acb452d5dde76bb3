/*
 * Broadcast lifecycle states, whose names must match the API's status strings exactly.
 */
package com.rennevo.youtube;

public enum  BroadcastStatus {
    complete,
    created,
    live,
    liveStarting,
    ready,
    testStarting,
    testing,
    revoked
}
