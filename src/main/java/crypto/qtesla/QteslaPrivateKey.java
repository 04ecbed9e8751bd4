package crypto.qtesla;

public final class QteslaPrivateKey extends kb.a_2
{
	private int securityCategory;
	private byte[] keyBytes;

	public QteslaPrivateKey(
			int securityCategory,
			byte[] keyBytes)
	{
		super(true);

		// An unknown category throws from the size lookup; a null array throws here when its
		// length is read.
		if (keyBytes.length != QteslaSecurityCategory.getPrivateKeySize(securityCategory))
		{
			throw new IllegalArgumentException("invalid key size for security category");
		}

		this.securityCategory = securityCategory;
		this.keyBytes = lc.a_2.d(keyBytes);
	}

	public byte[] getKeyBytes()
	{
		return lc.a_2.d(this.keyBytes);
	}

	public int getSecurityCategory()
	{
		return securityCategory;
	}
}
