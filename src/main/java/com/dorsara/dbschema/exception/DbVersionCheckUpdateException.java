/*
 * Checked exception with optional message and cause; each of its four constructors passes straight
 * to Exception, adding no fields or behaviour of its own.
 */
package com.dorsara.dbschema.exception;

public class DbVersionCheckUpdateException extends Exception {
    public DbVersionCheckUpdateException(){}

    public DbVersionCheckUpdateException(String message){
        super(message);
    }


    public DbVersionCheckUpdateException(String message, Throwable cause){
        super(message,cause);
    }

    public DbVersionCheckUpdateException(Throwable cause){
        super(cause);
    }
}
