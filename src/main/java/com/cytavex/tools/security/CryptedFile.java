package com.cytavex.tools.security;

import java.io.Serializable;

/**
 * Stored in the serialized configuration map, so serialVersionUID must stay unchanged or saved
 * configurations fail to load.
 */
public class CryptedFile implements Serializable
{
	
	private static final long	serialVersionUID	= 1928260784504858287L;
	private String				name				= null;
	private String				randomName1			= null;
	private String				randomName2			= null;
	/**
	 * Its parity tells CryptoManager which of the two random-name copies was written last.
	 */
	private int					saveCount			= 0;

	public CryptedFile()
	{
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the randomName1
	 */
	public String getRandomName1()
	{
		return randomName1;
	}

	/**
	 * @return the randomName2
	 */
	public String getRandomName2()
	{
		return randomName2;
	}

	/**
	 * @return the saveCount
	 */
	public int getSaveCount()
	{
		return saveCount;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @param randomName1
	 *            the randomName1 to set
	 */
	public void setRandomName1(String randomName1)
	{
		this.randomName1 = randomName1;
	}

	/**
	 * @param randomName2
	 *            the randomName2 to set
	 */
	public void setRandomName2(String randomName2)
	{
		this.randomName2 = randomName2;
	}

	/**
	 * @param saveCount
	 *            the saveCount to set
	 */
	public void setSaveCount(int saveCount)
	{
		this.saveCount = saveCount;
	}
}
