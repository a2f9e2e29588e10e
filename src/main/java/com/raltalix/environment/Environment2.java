package com.raltalix.environment;

/**
 * Only these two constants exist, so a switch covers both.
 */
public enum Environment2 {
    /**
     * Production environment
     */
    production,

    /**
     * Development environment
     */
    development
}
