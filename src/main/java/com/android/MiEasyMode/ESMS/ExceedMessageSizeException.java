package com.android.MiEasyMode.ESMS;

/**
 * An exception meaning that a message exceeds the allowed size.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;

    /**
     * As a ContentRestrictionException, catching the parent also catches exceeded size.
     */
    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String error) {
        super(error);
    }
}
