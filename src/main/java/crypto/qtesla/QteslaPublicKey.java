/*
 * Wraps public qTESLA key bytes as a Bouncy Castle key parameter flagged public. The constructor
 * rejects bytes whose length differs from the category's public key size. The constructor and the
 * getter both copy the array.
 */
package crypto.qtesla;

public final class QteslaPublicKey extends org.bouncycastle.crypto.params.AsymmetricKeyParameter
{
	private int securityCategory;
	private byte[] keyBytes;

	public QteslaPublicKey(
			int securityCategory,
			byte[] keyBytes)
	{
		super(false);

		if (keyBytes.length != QteslaSecurityCategory.getPublicKeySize(securityCategory))
		{
			throw new IllegalArgumentException("invalid key size for security category");
		}

		this.securityCategory = securityCategory;
		this.keyBytes = org.bouncycastle.util.Arrays.clone(keyBytes);
	}

	public byte[] getKeyBytes()
	{
		return org.bouncycastle.util.Arrays.clone(this.keyBytes);
	}

	public int getSecurityCategory()
	{
		return securityCategory;
	}
}
