/*
 * Wraps one object reference, set at construction and returned unchanged by getValue.
 */
package com.dramerio.holder;

public final class ValueHolder {
	
    private final Object value;

    public ValueHolder(Object data) {
        value = data;
    }
    
    public final Object getValue() {
        return value;
    }
}
