/*
 * Stream states, whose names must match the API's status strings exactly.
 */
package com.rennevo.youtube;

public enum StreamStatus {
    active,
    created,
    error,
    inactive,
    ready
}
