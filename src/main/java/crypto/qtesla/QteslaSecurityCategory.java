/*
 * Looks up a display name and the private and public key byte lengths for category 5 or 6; the key
 * classes enforce these lengths. Each lookup throws IllegalArgumentException for any other
 * category, so an unknown category also makes key construction fail.
 */
package crypto.qtesla;

/* security category 5 is qTESLA-p-I, 6 is qTESLA-p-III */
public class QteslaSecurityCategory
{
	public static String getCategoryName(int category)
	{
		switch (category)
		{
		case 5:
			return "qTESLA-p-I";
		case 6:
			return "qTESLA-p-III";
		default:
			throw new IllegalArgumentException("unknown security category: "
					+ category);
		}
	}

	static int getPrivateKeySize(int category)
	{
		switch (category)
		{
		case 5:
			return 5224;
		case 6:
			return 12392;
		default:
			throw new IllegalArgumentException("unknown security category: "
					+ category);
		}
	}

	static int getPublicKeySize(int category)
	{
		switch (category)
		{
		case 5:
			return 14880;
		case 6:
			return 38432;
		default:
			throw new IllegalArgumentException("unknown security category: "
					+ category);
		}
	}
}
