/*
 * Four entitlement states: free and pro, plus pending and unknown.
 */
package com.example.audiocover.domain.model

enum class EntitlementState {
    Free,
    Pro,
    Pending,
    Unknown
}
