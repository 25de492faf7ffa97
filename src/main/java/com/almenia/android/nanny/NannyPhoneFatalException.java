/*
 * Unchecked exception whose four constructors hand message and cause straight to RuntimeException,
 * so callers need not declare it in throws clauses.
 */
package com.almenia.android.nanny;

public class NannyPhoneFatalException extends RuntimeException {
	
	public NannyPhoneFatalException() {
	}
	
	public NannyPhoneFatalException(String s) {
		super(s);
	}
	
	public NannyPhoneFatalException(String s, Throwable t) {
		super(s, t);
	}
	
	public NannyPhoneFatalException(Throwable t) {
		super(t);
	}
}
