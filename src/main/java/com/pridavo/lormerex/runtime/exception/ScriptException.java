/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.pridavo.lormerex.runtime.exception;

/**
 * Thrown to a script when a call it made can't be carried out.
 */
public class ScriptException extends RuntimeException {
    public ScriptException(String message) {
        super(message);
    }
}
