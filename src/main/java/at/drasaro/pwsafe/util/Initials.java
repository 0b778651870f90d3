package at.drasaro.pwsafe.util;

public final class Initials {
	
	public static String getInitials(String name)
	{
		// Runs of punctuation or whitespace separate words, so "foo-bar baz" gives "FBB".
		String[] words = name.split("([.,!?:;'\"-]|\\s)+");
		String result = "";
		for(String s : words)
		{
			// a leading separator yields an empty first word
			if (!s.isEmpty())
			{
				result+=s.charAt(0);
			}
		}
		return result.toUpperCase();
	}
}
