package org.restlet.data;

import java.util.ArrayList;
import java.util.List;

import org.restlet.security.User;

// Small replacement for the Restlet library, which no registry serves: the caller's address, its
// authenticated user and the media types it accepts (the Accept header).
public class ClientInfo
{
	private String address;
	private User user;
	private String accept;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	// content negotiation: the first of the supported types that the most preferred accepted type covers;
	// without an Accept header the first supported type
	public MediaType getPreferredMediaType(List<MediaType> supported)
	{
		if (supported == null || supported.isEmpty())
			return null;
		if (accept == null || accept.trim().isEmpty())
			return supported.get(0);

		List<MediaType> accepted = new ArrayList<MediaType>();
		List<Float> qualities = new ArrayList<Float>();
		for (String entry : accept.split(","))
		{
			float quality = 1.0f;
			String[] parts = entry.split(";");
			for (int i = 1; i < parts.length; i++)
			{
				String parameter = parts[i].trim();
				if (parameter.startsWith("q="))
				{
					try
					{
						quality = Float.parseFloat(parameter.substring(2));
					}
					catch (NumberFormatException e)
					{
						quality = 0;
					}
				}
			}
			int index = 0;
			while (index < qualities.size() && qualities.get(index) >= quality)
				index++;
			accepted.add(index, MediaType.valueOf(parts[0]));
			qualities.add(index, quality);
		}

		for (int i = 0; i < accepted.size(); i++)
		{
			if (qualities.get(i) <= 0)
				break;
			for (MediaType type : supported)
			{
				if (accepted.get(i).includes(type))
					return type;
			}
		}
		return null;
	}
}
