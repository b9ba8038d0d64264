/*
 * Typed form of LocalBinder; the constructor only passes the service up.
 */
package com.ralratra.orgen;

public class ServiceBinder<T> extends LocalBinder {
    ServiceBinder(T service) {
        super(service);
    }
}
