package org.restlet.data;

// Small replacement for the Restlet library, which no registry serves: an HTTP status with its description.
public final class Status
{
	public static final Status SUCCESS_OK = new Status(200, "OK");
	public static final Status SUCCESS_CREATED = new Status(201, "Created");
	public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
	public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
	public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
	public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
	public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
	public static final Status CLIENT_ERROR_CONFLICT = new Status(409, "Conflict");
	public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

	private static final Status[] KNOWN = { SUCCESS_OK, SUCCESS_CREATED, CLIENT_ERROR_BAD_REQUEST, CLIENT_ERROR_UNAUTHORIZED, CLIENT_ERROR_FORBIDDEN,
			CLIENT_ERROR_NOT_FOUND, CLIENT_ERROR_METHOD_NOT_ALLOWED, CLIENT_ERROR_CONFLICT, CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, SERVER_ERROR_INTERNAL };

	private final int code;
	private final String description;

	public Status(int code, String description)
	{
		this.code = code;
		this.description = description;
	}

	public Status(Status status, String description)
	{
		this(status.code, description != null ? description : status.description);
	}

	/**
	 * Only these ten codes map to constants here; any other code, such as 204 or 503, gives a new
	 * status with an empty description, while Restlet has constants for them.
	 */
	public static Status valueOf(int code)
	{
		for (Status known : KNOWN)
		{
			if (known.code == code)
				return known;
		}
		return new Status(code, "");
	}

	public int getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isError()
	{
		return code >= 400;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Status && ((Status)other).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return code + " " + description;
	}
}
