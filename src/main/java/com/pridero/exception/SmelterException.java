package com.pridero.exception;

import com.pridero.utils.AssertUtility;

public class SmelterException extends RuntimeException{
	private static final long serialVersionUID = 5274873685751432963L;

	/**
	 * Create a {@link SmelterException} given a message.
	 * 
	 * @param message
	 */
	public SmelterException(String message) {
		super(message);
	}

	/**
	 * Create a {@link SmelterException} given a message and details
	 * 
	 * @param message
	 * @param details
	 */
	public SmelterException(String message, String details) {
		super(createMessage(message, details));
	}

	/**
	 * Create a {@link SmelterException} given a message and throwable.
	 * 
	 * @param message
	 * @param throwable
	 */
	public SmelterException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Create a {@link SmelterException} given the specified throwable.
	 * 
	 * @param throwable
	 */
	public SmelterException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Creates a message for this Exception.
	 * 
	 * @param message - the message
	 * @param details - the details
	 * 
	 * @return a String message
	 */
	private static String createMessage(String message, String details) {
		AssertUtility.assertIsTrue(message != null, "message != null");
		AssertUtility.assertIsTrue(details != null, "details != null");

		StringBuilder builder = new StringBuilder("SmelterException: ");
		builder.append(message);
		builder.append(". ");
		builder.append(details);

		return builder.toString();
	}
}
