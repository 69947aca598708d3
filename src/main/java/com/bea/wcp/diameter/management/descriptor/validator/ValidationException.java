/*
 * Carries either a ValidationError with its format arguments or a plain message, and builds the
 * reported text from whichever was given.
 */
package com.bea.wcp.diameter.management.descriptor.validator;

public class ValidationException extends IllegalArgumentException
{
    private ValidationError error;
    private Object[] args;

    public ValidationException(ValidationError error, Object[] args)
    {
        this.error = error;
        this.args = args;
    }

    public ValidationException(ValidationError error)
    {
        this(error, new Object[0]);
    }

    public ValidationException(String msg)
    {
        super(msg);
    }

    public ValidationError getError()
    {
        return this.error;
    }

    public Object[] getArguments()
    {
        return this.args;
    }

    public String getMessage()
    {
        // The error is null only when the exception is built from a plain string, and then the
        // superclass message is returned.
        if (this.error == null) {
            return super.getMessage();
        }
        return this.error.getMessage(this.args);
    }
}
