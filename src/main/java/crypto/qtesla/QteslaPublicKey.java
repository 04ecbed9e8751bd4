package crypto.qtesla;

public final class QteslaPublicKey extends kb.a_2
{
	private int securityCategory;
	private byte[] keyBytes;

	public QteslaPublicKey(
			int securityCategory,
			byte[] keyBytes)
	{
		super(false);

		// An unknown category throws from the size lookup; a null array throws here when its
		// length is read.
		if (keyBytes.length != QteslaSecurityCategory.getPublicKeySize(securityCategory))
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
