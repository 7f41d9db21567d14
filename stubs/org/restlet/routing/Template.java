package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Small replacement for the Restlet library, which no registry serves: a URI template such as
// /v1/{server}/vhosts/{vhost}; each {variable} stands for one path segment.
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private final List<String> variables = new ArrayList<String>();
	private final Pattern regex;
	private int matchingMode;

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern;
		this.matchingMode = matchingMode;
		StringBuilder expression = new StringBuilder();
		Matcher variable = Pattern.compile("\\{([^}]*)\\}").matcher(pattern);
		int last = 0;
		while (variable.find())
		{
			expression.append(Pattern.quote(pattern.substring(last, variable.start()))).append("([^/?]+)");
			variables.add(variable.group(1));
			last = variable.end();
		}
		expression.append(Pattern.quote(pattern.substring(last)));
		regex = Pattern.compile(expression.toString());
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	public String getPattern()
	{
		return pattern;
	}

	// the length of the matched start of the path (-1 if none), the variables put into the map
	public int match(String path, Map<String, String> values)
	{
		Matcher matcher = regex.matcher(path);
		boolean found;
		if (matchingMode == MODE_STARTS_WITH)
			found = matcher.lookingAt();
		else
			found = matcher.matches() || (path.endsWith("/") && regex.matcher(path.substring(0, path.length() - 1)).matches());
		if (!found)
			return -1;
		for (int i = 0; i < variables.size(); i++)
			values.put(variables.get(i), matcher.group(i + 1));
		return matchingMode == MODE_STARTS_WITH ? matcher.end() : path.length();
	}

	// how specific the template is: the length of its fixed text
	public int getScore()
	{
		return pattern.replaceAll("\\{[^}]*\\}", "").length();
	}
}
