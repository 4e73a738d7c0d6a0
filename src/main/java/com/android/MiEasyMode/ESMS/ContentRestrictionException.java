package com.android.MiEasyMode.ESMS;

/**
 * An exception meaning that some content restriction is violated.
 */
public class ContentRestrictionException extends RuntimeException {

	private static final long serialVersionUID = 516136015813043499L;

	public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String err) {
        super(err);
    }
    
	/**
	 * Keeps ex as the cause. The exception is unchecked, so throwing methods need not declare it.
	 */
	public ContentRestrictionException(Exception ex) {
		super(ex);
	}
}
