package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;

// Small replacement for the Restlet library, which no registry serves: checks the credentials of a call.
public interface Verifier
{
	int RESULT_INVALID = -1;
	int RESULT_MISSING = 0;
	int RESULT_VALID = 1;

	int verify(Request request, Response response);
}
