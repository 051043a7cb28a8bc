/*
 * Checked exception carrying only an optional message and cause, both passed through unchanged by
 * its four constructors to Exception's matching constructors.
 */
package com.dorsara.dbschema.exception;

public class DbVersionIllegalStateException extends Exception {
    public DbVersionIllegalStateException(){}

    public DbVersionIllegalStateException(String message){
        super(message);
    }


    public DbVersionIllegalStateException(String message, Throwable cause){
        super(message,cause);
    }

    public DbVersionIllegalStateException(Throwable cause){
        super(cause);
    }
}
