package org.restlet.data;

// Small replacement for the Restlet library, which no registry serves: the HTTP authentication schemes.
public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("Digest");

	private final String technicalName;

	private ChallengeScheme(String technicalName)
	{
		this.technicalName = technicalName;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}
}
