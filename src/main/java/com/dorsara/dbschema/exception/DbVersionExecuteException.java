/*
 * Checked exception whose four constructors forward an optional message and cause to Exception; it
 * declares no state or methods beyond those.
 */
package com.dorsara.dbschema.exception;

public class DbVersionExecuteException extends Exception {
    public DbVersionExecuteException(){}

    public DbVersionExecuteException(String message){
        super(message);
    }


    public DbVersionExecuteException(String message, Throwable cause){
        super(message,cause);
    }

    public DbVersionExecuteException(Throwable cause){
        super(cause);
    }
}
